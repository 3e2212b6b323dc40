// Stand-in for the getuiflut Flutter plugin (Getui push, not rebuilt): channel "getuiflut", over
// which native push events reach Dart.
package com.getui.getuiflut

import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

class GetuiflutPlugin : FlutterPlugin {
    enum class StateType { onNotificationMessageClicked }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "getuiflut")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = null
    }

    companion object {
        private var channel: MethodChannel? = null

        /** Invokes on Dart, on the main thread, the method named by [type] with [message]. */
        @JvmStatic
        fun transmitMessageReceive(message: String, type: StateType) {
            Handler(Looper.getMainLooper()).post { channel?.invokeMethod(type.name, message) }
        }
    }
}
