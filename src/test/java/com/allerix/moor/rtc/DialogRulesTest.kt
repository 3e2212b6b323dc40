package com.allerix.moor.rtc

import com.allerix.moor.idleMain
import com.ss.bytertc.engine.type.SubtitleMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The state changes of RTCDialogEngine and E2ERTCManager that the voice dialog rests on. */
@RunWith(RobolectricTestRunner::class)
class DialogRulesTest {
    private val heard = mutableListOf<String>()
    private val engine = RTCDialogEngine(RuntimeEnvironment.getApplication()).apply {
        setDelegate(object : VoiceDialogDelegate {
            override fun onStateChanged(state: VoiceDialogState) { heard += state.toStringName() }
            override fun onVolumeChanged(volume: Int) {}
            override fun onAIJoined() { heard += "aiJoined" }
            override fun onAILeft() { heard += "aiLeft" }
            override fun onSessionEnded() { heard += "ended" }
            override fun onError(errorCode: Int, message: String) { heard += "error $errorCode $message" }
            override fun onBinaryMessageReceived(userId: String, message: ByteArray) {}
            override fun onSubtitleMessageReceived(messages: Array<SubtitleMessage>) {}
        })
    }

    private fun config(appId: String, roomId: String) = mapOf("rtcAppId" to appId, "roomId" to roomId, "userId" to "u1")

    @Test
    fun nothingIsSentBeforeTheRoomIsJoined() {
        assertEquals(-1, engine.sendRoomBinaryMessage(byteArrayOf(1)))
        engine.startWithConfig(config("app", "room-rules-1"))
        assertEquals(VoiceDialogState.Connecting, engine.currentState)
        assertEquals(-1, engine.sendRoomBinaryMessage(byteArrayOf(1)))
        idleMain()
        assertEquals(VoiceDialogState.Connected, engine.currentState)
        assertEquals(listOf("Connecting", "Connected", "aiJoined"), heard)
        // Alone in the room: a message to a user who is not in it is refused by the service.
        assertEquals(-2, engine.sendUserBinaryMessage("999", byteArrayOf(1)))
        engine.cleanup()
    }

    @Test
    fun aFailedConnectionIsAnErrorUntilStopped() {
        engine.startWithConfig(config("", "room-rules-2"))
        assertEquals(listOf("Connecting", "Error", "error -1 RTC connection failed"), heard)
        engine.startWithConfig(config("app", "room-rules-2"))
        assertEquals(VoiceDialogState.Error, engine.currentState)
        engine.stopDialog()
        assertEquals(VoiceDialogState.Idle, engine.currentState)
        assertEquals("ended", heard.last())
    }

    @Test
    fun stopWhenIdleDoesNothingAndConfigDefaultsApply() {
        engine.stopDialog()
        assertEquals(emptyList<String>(), heard)
        engine.startWithConfig(config("app", "room-rules-3") + ("llmMode" to "deepseek"))
        assertEquals("999", engine.getAIUserId())
        assertEquals("deepseek", engine.getLLMMode())
        engine.cleanup()
        assertEquals("doubao", engine.getLLMMode())
    }
}
