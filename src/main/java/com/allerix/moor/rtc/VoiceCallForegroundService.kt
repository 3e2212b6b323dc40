/*
 * Keeps a call running as a foreground service with an ongoing, low-priority notification. The
 * companion's start and stop build intents with action START or STOP. start uses
 * startForegroundService on O and above, which obliges the service to call startForeground soon;
 * onStartCommand does this for every action except STOP. onCreate registers the notification
 * channel before any notification is posted. stop calls stopService, which destroys the service
 * without passing through onStartCommand.
 */
package com.allerix.moor.rtc

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.allerix.moor.R

/**
 * 语音通话前台服务
 * 在语音通话期间以前台服务运行，并显示常驻通知提示通话正在进行
 */
class VoiceCallForegroundService : Service() {
    
    companion object {
        private const val TAG = "VoiceCallService"
        /**
         * startForeground rejects an id of zero, and reusing one id means repeated starts update a
         * single notification.
         */
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "voice_call_channel"
        private const val CHANNEL_NAME = "语音通话"
        
        /**
         * 启动前台服务
         */
        fun start(context: Context) {
            val intent = Intent(context, VoiceCallForegroundService::class.java).apply {
                action = "START"
            }
            // From O on, starting a service from the background needs startForegroundService, and
            // the service must then enter the foreground within the system's time limit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            Log.d(TAG, "前台服务启动请求已发送")
        }
        
        /**
         * 停止前台服务
         */
        fun stop(context: Context) {
            val intent = Intent(context, VoiceCallForegroundService::class.java).apply {
                action = "STOP"
            }
            // Stops the service however many start requests came before. The STOP action only
            // matters if such an intent reaches onStartCommand.
            context.stopService(intent)
            Log.d(TAG, "前台服务停止请求已发送")
        }
    }
    
    override fun onBind(intent: Intent?): IBinder? {
        // Started-only service; binding is refused.
        return null
    }
    
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "前台服务 onCreate")
        // Runs once per service instance, before the first onStartCommand posts the notification.
        createNotificationChannel()
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "前台服务 onStartCommand, action=${intent?.action}")
        
        // A null intent, as after a sticky restart, falls into the else branch, so the
        // notification is posted again.
        when (intent?.action) {
            "STOP" -> {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            else -> {
                // START 或其他情况，启动前台服务
                val notification = createNotification()
                startForeground(NOTIFICATION_ID, notification)
                Log.d(TAG, "前台服务已启动，通知已显示")
                // After the system kills the process it may recreate the service with a null
                // intent, which the branch above handles.
                return START_STICKY  // 服务被系统杀死后重启
            }
        }
    }
    
    override fun onDestroy() {
        Log.d(TAG, "前台服务 onDestroy")
        super.onDestroy()
    }
    
    /**
     * 创建通知渠道（Android O+）
     */
    private fun createNotificationChannel() {
        // Channels exist only from O on; below that, NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW  // 低重要性，不发出声音
            ).apply {
                description = "语音通话进行中"
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            Log.d(TAG, "通知渠道已创建")
        }
    }
    
    /**
     * 创建前台服务通知
     */
    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(
                try {
                    // Falls back to a fixed title if the resource lookup throws.
                    getString(R.string.appName)
                } catch (e: Exception) {
                    "轻舟AI"
                }
            )
            .setContentText("语音通话进行中")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)  // 设置为持续通知，用户无法滑动删除
            .setShowWhen(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }
}
