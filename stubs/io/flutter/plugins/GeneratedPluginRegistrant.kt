// Stand-in for the registrant that a Flutter build generates from pubspec.yaml: the plugins of the
// Dart packages whose native parts the app relies on.
package io.flutter.plugins

import com.getui.getuiflut.GetuiflutPlugin
import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(GetuiflutPlugin())
    }
}
