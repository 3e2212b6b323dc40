// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine, the app's host engine, which
// is not rebuilt: it renders nothing and runs no Dart; it holds the messenger and the plugins.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger))

    fun destroy() = plugins.removeAll()
}
