/*
 * Gives Dart the app's notification switch, opens the system screen where the user changes it, and
 * starts or stops NotificationKeepAliveService, all over the notification_settings channel. The
 * application context kept at attach serves every call. Each call answers before it returns, and
 * the settings and service calls answer null.
 */
package com.allerix.moor.plugins

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.allerix.moor.NotificationKeepAliveService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * 通知设置插件：通知开关状态、打开系统通知设置、启停通知保活服务
 */
class NotificationSettingsPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.allerix.moor/notification_settings")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "areNotificationsEnabled" -> {
                // NotificationManagerCompat reports the app-wide switch, so a single notification
                // channel turned off on its own does not change this answer.
                result.success(NotificationManagerCompat.from(context).areNotificationsEnabled())
            }
            "openNotificationSettings" -> {
                // The app's own notification screen exists from O; before it, the app's details screen.
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                } else {
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                }
                // Started from the application context, so it needs a task of its own.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                // The reply comes right after startActivity, before the user has changed anything,
                // so the new state has to be read afterwards with areNotificationsEnabled.
                result.success(null)
            }
            "startKeepAliveService" -> {
                // Starting and stopping go through the service's own helpers with the application
                // context. The reply does not wait for the service to run or stop.
                NotificationKeepAliveService.start(context)
                result.success(null)
            }
            "stopKeepAliveService" -> {
                NotificationKeepAliveService.stop(context)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
