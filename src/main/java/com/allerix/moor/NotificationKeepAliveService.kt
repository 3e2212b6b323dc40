/*
 * Runs a foreground service that keeps an ongoing low-importance notification posted, so the app
 * process stays in the foreground. Callers use the companion start and stop methods. On Android O
 * and later, start uses startForegroundService. onCreate then creates the channel and calls
 * startForeground, because on O+ the notification must name an existing channel. Tapping the
 * notification opens the app's launcher activity.
 */
package com.allerix.moor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * 通知保活服务
 * 
 * 作用：
 * - 作为前台服务运行，减少应用进程被系统回收
 * - 确保定时通知按时送达
 */
class NotificationKeepAliveService : Service() {

    companion object {
        private const val TAG = "NotificationKeepAlive"
        private const val CHANNEL_ID = "notification_keep_alive"
        /**
         * Fixed id, so every startForeground call reuses one notification slot.
         */
        private const val NOTIFICATION_ID = 10001

        /**
         * 启动服务
         */
        fun start(context: Context) {
            val intent = Intent(context, NotificationKeepAliveService::class.java)
            // On O and later, startService from the background can be refused, so the foreground
            // variant is used; that obliges the service to call startForeground, which onCreate
            // does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            Log.i(TAG, "通知保活服务已启动")
        }

        /**
         * 停止服务
         */
        fun stop(context: Context) {
            val intent = Intent(context, NotificationKeepAliveService::class.java)
            context.stopService(intent)
            Log.i(TAG, "通知保活服务已停止")
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, createNotification())
        Log.i(TAG, "通知保活服务前台启动完成")
    }

    /**
     * 创建通知渠道
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "通知保活服务",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "确保定时通知能够按时送达"
                setShowBadge(false)
            }

            // Creating a channel with an id that already exists does not add a second channel, so
            // repeated onCreate calls are harmless.
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * 创建前台通知
     */
    private fun createNotification(): Notification {
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        // Request code 0 with the same intent resolves to one shared PendingIntent; FLAG_IMMUTABLE
        // is required for PendingIntents on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            this, 
            0, 
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Moor")
            .setContentText("定时通知服务运行中")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setOngoing(true)  // 常驻通知
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Started-only service; returning null refuses binding.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "通知保活服务已销毁")
    }
}
