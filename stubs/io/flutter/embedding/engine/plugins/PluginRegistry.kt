// Stand-in for the Flutter engine's plugin registry (the engine is not rebuilt): attaches each
// plugin to the engine, and an ActivityAware one to the activity while there is one.
package io.flutter.embedding.engine.plugins

import android.app.Activity
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class PluginRegistry internal constructor(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = mutableListOf<FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null

    fun add(plugin: FlutterPlugin) {
        plugins += plugin
        plugin.onAttachedToEngine(binding)
        activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
    }

    fun attachToActivity(activity: Activity) {
        val attached = ActivityPluginBinding(activity)
        activityBinding = attached
        plugins.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(attached) }
    }

    internal fun removeAll() {
        if (activityBinding != null) {
            activityBinding = null
            plugins.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
        }
        plugins.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }
}
