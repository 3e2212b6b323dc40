/*
 * Hosts the Flutter UI and bridges it to native Android features: it registers Flutter plugins,
 * answers method-channel calls for notification resources, widget refresh and a real-time voice
 * dialog, and streams voice events back to Dart. The dialog engine is created in onCreate with a
 * delegate whose callbacks hop to the UI thread and go out through sendEvent. The event sink
 * behind sendEvent is set only while Dart listens on the event channel, so events raised before
 * that are dropped. Home-screen widget refresh scheduling is restored on each launch, and
 * push-notification taps are handled on both cold start and onNewIntent.
 */
package com.allerix.moor

import android.appwidget.AppWidgetManager
import android.media.RingtoneManager
import android.util.Log
import com.allerix.moor.media.MediaSaverPlugin
import com.allerix.moor.plugins.AndroidAttributionPlugin
import com.allerix.moor.plugins.ExactAlarmSettingsPlugin
import com.allerix.moor.plugins.GetuiPrivacyPlugin
import com.allerix.moor.plugins.GetuiPushClickHelper
import com.allerix.moor.plugins.NotificationSettingsPlugin
import com.allerix.moor.plugins.UmengPrivacyPlugin
import com.allerix.moor.plugins.WalleChannelPlugin
import com.allerix.moor.plugins.WebViewScrollControlPlugin
import com.allerix.moor.rtc.RTCDialogEngine
import com.allerix.moor.rtc.VoiceCallForegroundService
import com.allerix.moor.rtc.VoiceDialogDelegate
import com.allerix.moor.rtc.VoiceDialogState
import com.allerix.moor.widget.MindfulnessBigWidgetProvider
import com.allerix.moor.widget.MindfulnessSmallWidgetProvider
import com.allerix.moor.widget.WidgetRefreshScheduler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Every native entry point reached from Dart here replies through a MethodChannel.Result, and
 * every RTC event leaves through the single sink held below.
 */
class MainActivity: FlutterActivity() {
    private val TAG = "MainActivity"
    
    // RTC Dialog Engine
    private var rtcDialogEngine: RTCDialogEngine? = null
    /**
     * Set by the event channel's onListen and cleared by onCancel or the "cleanup" call; sendEvent
     * silently drops events while it is null.
     */
    private var rtcEventSink: EventChannel.EventSink? = null
    
    // RTC Dialog Delegate
    private val rtcDialogDelegate = object : VoiceDialogDelegate {
        // Each delegate callback wraps its work in runOnUiThread because Flutter event sinks must
        // be called on the main thread, and the engine may call back from its own threads. The log
        // event is emitted before the matching state event, so Dart sees them in that order.
        override fun onStateChanged(state: VoiceDialogState) {
            runOnUiThread {
                sendEvent("log", mapOf(
                    "tag" to "MainActivity",
                    "message" to "📡 State changed: ${state.toStringName()} (${state.value})"
                ))
                sendEvent("stateChanged", mapOf(
                    "state" to state.value,
                    "stateName" to state.toStringName()
                ))
            }
        }
        
        override fun onVolumeChanged(volume: Int) {
            runOnUiThread {
                // Also add percentage for easier consumption in Flutter
                val percent = (volume.toDouble() / 255.0 * 100).toInt()
                sendEvent("volumeChanged", mapOf(
                    "volume" to volume,
                    "volumePercent" to percent
                ))
            }
        }
        
        override fun onAIJoined() {
            runOnUiThread {
                sendEvent("log", mapOf(
                    "tag" to "MainActivity",
                    "message" to "🤖 AI joined - 倒计时应启动"
                ))
                // Passing null data produces a map holding only the "event" key.
                sendEvent("aiJoined", null)
            }
        }
        
        override fun onAILeft() {
            runOnUiThread {
                sendEvent("log", mapOf(
                    "tag" to "MainActivity",
                    "message" to "🤖 AI left"
                ))
                sendEvent("aiLeft", null)
            }
        }
        
        override fun onSessionEnded() {
            runOnUiThread {
                sendEvent("log", mapOf(
                    "tag" to "MainActivity",
                    "message" to "🏁 Session ended"
                ))
                sendEvent("sessionEnded", null)
            }
        }
        
        override fun onError(errorCode: Int, message: String) {
            runOnUiThread {
                sendEvent("log", mapOf(
                    "tag" to "MainActivity",
                    "message" to "❌ Error: $errorCode - $message"
                ))
                sendEvent("error", mapOf(
                    "errorCode" to errorCode,
                    "message" to message
                ))
            }
        }

        // NO_WRAP keeps the Base64 text on one line; the decode side in handleRTCMethodCall uses
        // DEFAULT, which accepts such unwrapped input.
        override fun onBinaryMessageReceived(userId: String, message: ByteArray) {
            runOnUiThread {
                sendEvent("log", mapOf(
                    "tag" to "MainActivity",
                    "message" to "📨 Binary message received: userId=$userId, size=${message.size} bytes"
                ))
                // 转换为 Base64 字符串传递给 Dart 层（NO_WRAP：无换行）
                val dataBase64 = android.util.Base64.encodeToString(message, android.util.Base64.NO_WRAP)
                sendEvent("binaryMessageReceived", mapOf(
                    "userId" to userId,
                    "data" to dataBase64
                ))
            }
        }

        override fun onSubtitleMessageReceived(messages: Array<com.ss.bytertc.engine.type.SubtitleMessage>) {
            runOnUiThread {
                val filtered = messages.filter { msg ->
                    msg.userId?.contains("100", ignoreCase = true) == true ||
                    msg.userId?.contains("ai", ignoreCase = true) == true
                }
                sendEvent("log", mapOf(
                    "tag" to "MainActivity",
                    "message" to "📝 Subtitle received: count=${messages.size}, userIds=${messages.map { it.userId }}"
                ))
                // Each subtitle becomes a plain map because channels can only carry standard codec
                // types; mode is sent as its enum ordinal, so the Dart side depends on the
                // declaration order of that enum.
                sendEvent("subtitleMessageReceived", mapOf(
                    "messages" to messages.map { msg ->
                        mapOf(
                            "userId" to msg.userId,
                            "text" to msg.text,
                            "language" to msg.language,
                            "mode" to msg.mode.ordinal,  // 传递模式序号
                            "sequence" to msg.sequence,
                            "definite" to msg.definite  // 传递是否确定（最终结果）
                        )
                    }
                ))
            }
        }
    }

    /**
     * The RTC engine is built from applicationContext, so it does not keep a reference to this
     * activity, and the delegate is attached before Dart can call startWithConfig.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 启用边到边模式
        // 让系统在代码中处理窗口插入，而不是在 XML 中
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)
        }
        
        // 检查Widget是否存在，如果存在则恢复定时刷新
        checkAndRestoreWidgetRefresh()
        
        // 初始化 RTC 引擎
        // 先清理旧引擎
        rtcDialogEngine?.cleanup()
        // Any previous engine is cleaned up and dropped before a new one is built, so two engines
        // never hold the audio session at once.
        rtcDialogEngine = null
        
        rtcDialogEngine = RTCDialogEngine(applicationContext)
        rtcDialogEngine?.setDelegate(rtcDialogDelegate)
        
        // 处理推送通知点击
        GetuiPushClickHelper.handlePushClick(this, intent)
    }
    
    // 处理推送通知点击事件（App已经在运行时，会重新触发 MainActivity）
    override fun onNewIntent(intent: android.content.Intent) {
        // Logs every extra key and value to help trace what the push SDK put in the intent before
        // handing it to the helper.
        super.onNewIntent(intent)
        // 先更新 intent，使后续读取拿到的是新的 intent
        setIntent(intent)
        
        Log.d(TAG, "=== onNewIntent called ===")
        Log.d(TAG, "Intent action: ${intent.action}")
        Log.d(TAG, "Intent data: ${intent.data}")
        Log.d(TAG, "Intent extras: ${intent.extras}")
        
        // 打印所有 extras
        intent.extras?.keySet()?.forEach { key ->
            Log.d(TAG, "  Extra: $key = ${intent.extras?.get(key)}")
        }
        
        // 处理推送通知点击
        GetuiPushClickHelper.handlePushClick(this, intent)
    }
    
    /**
     * Runs once per engine attachment; plugins are added after the super call and before the
     * channels so the Dart side can reach all of them once the engine starts.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // 注册Media Saver插件
        flutterEngine.plugins.add(MediaSaverPlugin())
        // 注册个推隐私插件
        flutterEngine.plugins.add(GetuiPrivacyPlugin())
        // 注册归因插件
        flutterEngine.plugins.add(AndroidAttributionPlugin())
        // 注册 Walle 渠道插件
        flutterEngine.plugins.add(WalleChannelPlugin())
        // 注册通知设置插件
        flutterEngine.plugins.add(NotificationSettingsPlugin())
        // 注册精确闹钟设置插件
        flutterEngine.plugins.add(ExactAlarmSettingsPlugin())
        // 注册友盟隐私合规控制插件
        flutterEngine.plugins.add(UmengPrivacyPlugin())
        // 注册WebView滚动控制插件
        flutterEngine.plugins.add(WebViewScrollControlPlugin())
        
        // 输出所有签名信息
        SignatureHelper.logAllSignatures(applicationContext)
        
        // 注册 MethodChannel 处理器
        val activity = this
        // The handler answers only "drawableToUri" and "getAlarmUri".
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "dexterx.dev/flutter_local_notifications_example")
            .setMethodCallHandler { call, result ->
                if (call.method == "drawableToUri") {
                    val drawableName = call.arguments as String
                    val resourceId = activity.resources.getIdentifier(
                        drawableName, 
                        "drawable", 
                        activity.packageName
                    )
                    result.success(activity.resourceToUriString(activity.applicationContext, resourceId))
                }
                if (call.method == "getAlarmUri") {
                    // Returns the system's default alarm sound URI as a string.
                    result.success(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString())
                }
            }
        
        // 注册Widget刷新Channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.allerix.moor/widget_refresh")
            .setMethodCallHandler { call, result ->
                if (call.method == "updateWidget") {
                    // Looks up the placed instances of both widget providers and sends each
                    // provider an explicit ACTION_APPWIDGET_UPDATE broadcast carrying its own
                    // widget ids; any exception is reported to Dart as UPDATE_FAILED.
                    try {
                        // 手动触发Widget更新
                        val appWidgetManager = AppWidgetManager.getInstance(activity.applicationContext)
                        val smallWidgetIds = appWidgetManager.getAppWidgetIds(
                            android.content.ComponentName(activity.applicationContext, MindfulnessSmallWidgetProvider::class.java)
                        )
                        val bigWidgetIds = appWidgetManager.getAppWidgetIds(
                            android.content.ComponentName(activity.applicationContext, MindfulnessBigWidgetProvider::class.java)
                        )
                        
                        // Becomes true if at least one broadcast went out, so Dart receives false
                        // when no widget of either size is on the home screen.
                        var updated = false
                        if (smallWidgetIds.isNotEmpty()) {
                            val smallIntent = android.content.Intent(activity.applicationContext, MindfulnessSmallWidgetProvider::class.java)
                            smallIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                            smallIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, smallWidgetIds)
                            activity.applicationContext.sendBroadcast(smallIntent)
                            updated = true
                        }
                        
                        if (bigWidgetIds.isNotEmpty()) {
                            val bigIntent = android.content.Intent(activity.applicationContext, MindfulnessBigWidgetProvider::class.java)
                            bigIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                            bigIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, bigWidgetIds)
                            activity.applicationContext.sendBroadcast(bigIntent)
                            updated = true
                        }
                        
                        result.success(updated)
                    } catch (e: Exception) {
                        result.error("UPDATE_FAILED", e.message, null)
                    }
                } else {
                    result.notImplemented()
                }
            }
        
        // 注册 RTC Dialog MethodChannel 和 EventChannel
        setupRTCDialogChannel(flutterEngine)
    }
    
    /**
     * The method channel carries commands into the engine, and the event channel carries the
     * delegate's callbacks back out through sendEvent.
     */
    private fun setupRTCDialogChannel(flutterEngine: FlutterEngine) {
        val methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "flutter_rtc_dialog")
        methodChannel.setMethodCallHandler { call, result ->
            handleRTCMethodCall(call, result)
        }
        
        val eventChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, "flutter_rtc_dialog_events")
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // Storing the sink is what switches sendEvent on; nothing is buffered for earlier
                // events.
                rtcEventSink = events
            }
            
            override fun onCancel(arguments: Any?) {
                rtcEventSink = null
            }
        })
    }
    
    /**
     * Every branch replies exactly once. When the engine is null, command branches still report
     * success, and query branches fall back to fixed defaults (-1 for sends, 0 for state).
     */
    private fun handleRTCMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startWithConfig" -> {
                // Generic types are erased at runtime, so this cast checks only that the arguments
                // form a Map, not the key or value types.
                val config = call.arguments as? Map<String, Any?>
                if (config == null) {
                    result.error("INVALID_ARGS", "Arguments must be a dictionary", null)
                    return
                }
                try {
                    // 传递所有配置给 RTCDialogEngine
                    rtcDialogEngine?.startWithConfig(config)
                    result.success(null)
                } catch (e: Exception) {
                    result.error("START_FAILED", e.message, null)
                }
            }
            "stopDialog" -> {
                rtcDialogEngine?.stopDialog()
                result.success(null)
            }
            "setMute" -> {
                // Any non-Boolean or missing "mute" value is rejected as INVALID_ARGS.
                val mute = (call.arguments as? Map<*, *>)?.get("mute") as? Boolean
                if (mute == null) {
                    result.error("INVALID_ARGS", "mute argument required", null)
                    return
                }
                rtcDialogEngine?.setMute(mute)
                result.success(null)
            }
            "getAIUserId" -> {
                val aiUserId = rtcDialogEngine?.getAIUserId() ?: "999"
                result.success(aiUserId)
            }
            "getLLMMode" -> {
                val llmMode = rtcDialogEngine?.getLLMMode() ?: "doubao"
                result.success(llmMode)
            }
            "checkPermission" -> {
                // Reports only whether RECORD_AUDIO is currently granted.
                val hasPermission = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED
                result.success(hasPermission)
            }
            "requestPermission" -> {
                // The request is asynchronous: success is returned before the user answers, so
                // Dart has to call checkPermission again to learn the outcome.
                requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 1001)
                result.success(null)
            }
            "startForegroundService" -> {
                VoiceCallForegroundService.start(applicationContext)
                result.success(null)
            }
            "stopForegroundService" -> {
                VoiceCallForegroundService.stop(applicationContext)
                result.success(null)
            }
            "getState" -> {
                // 返回当前状态
                val currentState = rtcDialogEngine?.currentState
                // Falls back to 0 when there is no engine or no current state.
                val stateValue = currentState?.value ?: 0
                result.success(stateValue)
            }
            "sendBinaryMessage" -> {
                // Both arguments must be strings; the data is Base64 text that is decoded back to
                // raw bytes before sending.
                val userId = (call.arguments as? Map<*, *>)?.get("userId") as? String
                val dataBase64 = (call.arguments as? Map<*, *>)?.get("data") as? String
                if (userId == null || dataBase64 == null) {
                    result.error("INVALID_ARGS", "userId and data (base64) required", null)
                    return
                }
                try {
                    // 从 Base64 字符串解码为 ByteArray
                    val data = android.util.Base64.decode(dataBase64, android.util.Base64.DEFAULT)
                    // 调用发送方法
                    val ret = rtcDialogEngine?.sendUserBinaryMessage(userId, data) ?: -1
                    result.success(ret)
                } catch (e: Exception) {
                    // This catch also covers exceptions thrown by the engine's send, and they are
                    // reported under the same INVALID_DATA error.
                    result.error("INVALID_DATA", "Invalid base64 data", null)
                }
            }
            "sendRoomBinaryMessage" -> {
                val dataBase64 = (call.arguments as? Map<*, *>)?.get("data") as? String
                if (dataBase64 == null) {
                    result.error("INVALID_ARGS", "data (base64) required", null)
                    return
                }
                try {
                    val data = android.util.Base64.decode(dataBase64, android.util.Base64.DEFAULT)
                    val ret = rtcDialogEngine?.sendRoomBinaryMessage(data) ?: -1
                    result.success(ret)
                } catch (e: Exception) {
                    result.error("INVALID_DATA", "Invalid base64 data", null)
                }
            }
            "cleanup" -> {
                // Dropping the sink stops all further events until Dart subscribes again and
                // onListen supplies a new sink.
                rtcDialogEngine?.cleanup()
                rtcEventSink = null
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }
    
    /**
     * Merges the event name with the payload; entries from data come after it, so a data key
     * "event" would replace the name. sendEvent("volumeChanged", {volume: 128, volumePercent: 50})
     * sends {event: volumeChanged, volume: 128, volumePercent: 50}. Send failures are swallowed so
     * a callback never throws.
     */
    private fun sendEvent(eventName: String, data: Map<String, Any?>?) {
        if (rtcEventSink != null) {
            val eventData = mapOf("event" to eventName) + (data ?: emptyMap())
            try {
                rtcEventSink?.success(eventData)
            } catch (e: Exception) {
                // 发送失败时忽略
            }
        }
    }
    
    /**
     * Builds an android.resource URI from the resource's package, type and entry names rather than
     * its numeric id.
     */
    private fun resourceToUriString(context: android.content.Context, resId: Int): String {
        return "android.resource://" +
                context.resources.getResourcePackageName(resId) + "/" +
                context.resources.getResourceTypeName(resId) + "/" +
                context.resources.getResourceEntryName(resId)
    }
    
    /**
     * 检查Widget是否存在，如果存在则恢复定时刷新
     */
    private fun checkAndRestoreWidgetRefresh() {
        // Any failure is only logged, so a widget-service error cannot stop onCreate.
        try {
            val appWidgetManager = AppWidgetManager.getInstance(applicationContext)
            
            // 检查小Widget是否存在
            val smallWidgetIds = appWidgetManager.getAppWidgetIds(
                android.content.ComponentName(applicationContext, MindfulnessSmallWidgetProvider::class.java)
            )
            
            // 检查大Widget是否存在
            val bigWidgetIds = appWidgetManager.getAppWidgetIds(
                android.content.ComponentName(applicationContext, MindfulnessBigWidgetProvider::class.java)
            )
            
            // 如果任一Widget存在，恢复定时刷新
            if (smallWidgetIds.isNotEmpty() || bigWidgetIds.isNotEmpty()) {
                Log.d(TAG, "检测到Widget存在（Small: ${smallWidgetIds.size}, Big: ${bigWidgetIds.size}），恢复定时刷新")
                // Rescheduling on every launch keeps the daily refresh alive while a widget of
                // either size exists.
                WidgetRefreshScheduler.scheduleDailyRefresh(applicationContext)
            } else {
                Log.d(TAG, "未检测到Widget，跳过定时刷新恢复")
            }
        } catch (e: Exception) {
            Log.e(TAG, "检查并恢复Widget定时刷新失败", e)
        }
    }
    
    /**
     * Releases the engine before the activity is torn down; the field is not cleared, but the next
     * onCreate cleans it up and replaces it.
     */
    override fun onDestroy() {
        rtcDialogEngine?.cleanup()
        super.onDestroy()
    }
}
