/*
 * Lets Dart ask whether the app may schedule exact alarms, and open the system screen where the
 * user grants that. The handler is bound to the exact_alarm_settings channel on attach and unbound
 * on detach. Both calls use the application context kept at attach.
 */
package com.allerix.moor.plugins

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * 精确闹钟权限插件：权限状态与系统设置页
 */
class ExactAlarmSettingsPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.allerix.moor/exact_alarm_settings")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "canScheduleExactAlarms" -> {
                // The permission exists from Android S; before it exact alarms are always allowed.
                val allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
                result.success(allowed)
            }
            "openExactAlarmSettings" -> {
                // Below S this action does not exist, so the call opens nothing but still answers
                // null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The package: URI points the screen at this app. The new-task flag is needed
                    // because the application context is not an activity.
                    val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                // The null reply only says the request was handled. It does not report whether the
                // user granted the permission.
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
