package com.allerix.moor.plugins

import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Bridges the "getui_privacy_plugin" channel. Consent lives in the companion, so native code such
 * as WalleChannelPlugin can ask for it without a plugin instance.
 */
class GetuiPrivacyPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel

    companion object {
        private const val TAG = "GetuiPrivacyPlugin"
        private const val CHANNEL_NAME = "getui_privacy_plugin"

        // 个推隐私合规状态
        @Volatile
        private var hasPrivacyConsent = false

        /**
         * 用户是否已同意个推隐私政策
         */
        fun hasUserConsented(): Boolean = hasPrivacyConsent
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "setPrivacyConsent" -> {
                // A missing or null "consent" argument counts as refusal.
                hasPrivacyConsent = call.argument<Boolean>("consent") ?: false
                Log.d(TAG, "Privacy consent set to: $hasPrivacyConsent")
                result.success(true)
            }
            "hasConsent" -> result.success(hasPrivacyConsent)
            else -> result.notImplemented()
        }
    }
}
