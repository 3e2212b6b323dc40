package com.allerix.moor.rtc

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.util.Base64
import com.allerix.moor.dart
import com.allerix.moor.idleMain
import com.allerix.moor.startApp
import com.ss.bytertc.engine.RTCCloud
import com.ss.bytertc.engine.RTCEngine
import com.ss.bytertc.engine.RTCRoom
import com.ss.bytertc.engine.RTCRoomConfig
import com.ss.bytertc.engine.UserInfo
import com.ss.bytertc.engine.data.EngineConfig
import com.ss.bytertc.engine.handler.IRTCEngineEventHandler
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler
import com.ss.bytertc.engine.type.ChannelProfile
import com.ss.bytertc.engine.type.MessageConfig
import com.ss.bytertc.engine.type.SubtitleMessage
import com.ss.bytertc.engine.type.SubtitleMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.time.Duration

/** Jobs 4 and 6: a voice dialog from the channel, with an example acting as the AI user "999". */
@RunWith(RobolectricTestRunner::class)
class VoiceDialogTest {
    private val heardByAi = mutableListOf<String>()

    private fun joinAsAi(roomId: String): RTCRoom {
        val engine = RTCEngine.createRTCEngine(EngineConfig().apply { appID = "app" }, object : IRTCEngineEventHandler() {})!!
        return engine.createRTCRoom(roomId).apply {
            setRTCRoomEventHandler(object : IRTCRoomEventHandler() {
                override fun onUserBinaryMessageReceived(uid: String, message: ByteBuffer) {
                    heardByAi += "$uid:" + String(ByteArray(message.remaining()).also { message.get(it) })
                }
                override fun onUserLeave(uid: String, reason: Int) { heardByAi += "left:$uid" }
            })
            joinRoom(null, UserInfo("999", "{}"), true, RTCRoomConfig(ChannelProfile.CHANNEL_PROFILE_COMMUNICATION, true, false, true, false))
        }
    }

    @Test
    fun dialogRunsFromStartToEndWithTheAi() {
        val app = RuntimeEnvironment.getApplication()
        val dart = startApp().dart
        val events = dart.listenFromDart("flutter_rtc_dialog_events")
        fun names() = events.map { (it as Map<*, *>)["event"] }.filter { it != "log" }

        dart.callFromDart("flutter_rtc_dialog", "startWithConfig",
            mapOf("rtcAppId" to "app", "roomId" to "room-dialog", "userId" to "u1", "aiUserId" to "999"))
        idleMain()
        assertEquals(listOf("stateChanged", "stateChanged", "aiJoined"), names())
        assertTrue(events.contains(mapOf("event" to "stateChanged", "state" to 6, "stateName" to "Connected")))
        val service = Robolectric.buildService(VoiceCallForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(1, notifications.allNotifications.size)

        events as MutableList
        events.clear()
        val ai = joinAsAi("room-dialog")
        idleMain()
        assertEquals(listOf("aiJoined"), names())

        ai.sendUserBinaryMessage("u1", "hello".toByteArray(), MessageConfig.RELIABLE_ORDERED)
        ai.sendSubtitleMessages(arrayOf(SubtitleMessage("999", "你好", "zh", SubtitleMode.SUBTITLE_MODE_RECOGNITION, 3, true)))
        val sent = dart.callFromDart("flutter_rtc_dialog", "sendBinaryMessage",
            mapOf("userId" to "999", "data" to Base64.encodeToString("hi".toByteArray(), Base64.NO_WRAP)))
        idleMain()
        assertTrue((sent.value as Int) > 0)
        assertEquals(listOf("u1:hi"), heardByAi)
        assertTrue(events.contains(mapOf("event" to "binaryMessageReceived", "userId" to "999",
            "data" to Base64.encodeToString("hello".toByteArray(), Base64.NO_WRAP))))
        assertTrue(events.contains(mapOf("event" to "subtitleMessageReceived", "messages" to listOf(mapOf(
            "userId" to "999", "text" to "你好", "language" to "zh", "mode" to 0, "sequence" to 3, "definite" to true)))))

        RTCCloud.microphoneLevel = 51
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        RTCCloud.microphoneLevel = 0
        assertTrue(events.contains(mapOf("event" to "volumeChanged", "volume" to 51, "volumePercent" to 20)))

        events.clear()
        dart.callFromDart("flutter_rtc_dialog", "stopDialog")
        idleMain()
        assertEquals(listOf("stateChanged", "stateChanged", "sessionEnded"), names())
        assertEquals("left:u1", heardByAi.last())
        assertEquals(VoiceCallForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun startWithoutAppIdFails() {
        val reply = startApp().dart.callFromDart("flutter_rtc_dialog", "startWithConfig", mapOf("roomId" to "r", "userId" to "u"))
        assertEquals("START_FAILED", reply.error?.code)
    }
}
