/*
 * Wraps the ByteRTC engine and one room for a single audio session, and reports events through
 * E2ERTCManagerDelegate. Call setConfig, and usually setDelegate, before connectToRoom.
 * connectToRoom builds the engine, joins the room and starts capture while the state is
 * Connecting. The state turns Connected only when the room handler reports state 0, and the send
 * methods refuse to work until then. disconnect releases the room but keeps the engine, while
 * cleanup also destroys the engine.
 */
package com.allerix.moor.rtc

import android.content.Context

import com.ss.bytertc.engine.RTCEngine
import com.ss.bytertc.engine.RTCRoom
import com.ss.bytertc.engine.RTCRoomConfig
import com.ss.bytertc.engine.UserInfo
import com.ss.bytertc.engine.data.AudioPropertiesConfig
import com.ss.bytertc.engine.data.EngineConfig
import com.ss.bytertc.engine.data.LocalAudioPropertiesInfo
import com.ss.bytertc.engine.handler.IRTCEngineEventHandler
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler
import com.ss.bytertc.engine.type.AudioScenarioType
import com.ss.bytertc.engine.type.ChannelProfile
import com.ss.bytertc.engine.type.MessageConfig
import com.ss.bytertc.engine.type.SubtitleMessage

import java.nio.ByteBuffer

/**
 * E2E RTC 管理器。
 * 封装 ByteRTC SDK 操作，管理音频连接和实时消息。
 */
class E2ERTCManager(private val context: Context) {

    /**
     * Created by connectToRoom and set to null only by cleanup, so it outlives disconnect.
     */
    private var rtcEngine: RTCEngine? = null
    /**
     * Set to null by disconnect; setMute and the send methods check it first.
     */
    private var rtcRoom: RTCRoom? = null
    private var config: E2ERTCConfig? = null
    private var delegate: E2ERTCManagerDelegate? = null

    private var _state = E2ERTCState.Disconnected
    /**
     * Assigning this directly skips updateState, so the delegate is not told of the change.
     */
    var state: E2ERTCState
        get() = _state
        set(value) {
            _state = value
        }

    private var _isMute: Boolean = false
    val isMute: Boolean get() = _isMute

    fun setConfig(config: E2ERTCConfig) {
        this.config = config
    }

    fun setDelegate(delegate: E2ERTCManagerDelegate) {
        this.delegate = delegate
    }

    /** 连接到 RTC 房间 */
    fun connectToRoom(): Boolean {
        // After any failure the state stays Failed, so a retry needs disconnect first to return to
        // Disconnected.
        if (_state != E2ERTCState.Disconnected) return false

        val cfg = config ?: return false

        val engineConfig = EngineConfig()
        engineConfig.context = context
        engineConfig.appID = cfg.rtcAppId

        rtcEngine = RTCEngine.createRTCEngine(engineConfig, rtcEngineEventHandler)
        if (rtcEngine == null) {
            updateState(E2ERTCState.Failed)
            return false
        }

        val audioPropertiesConfig = AudioPropertiesConfig(100)
        // Turns on audio property reports; the local ones are handled in
        // onLocalAudioPropertiesReport.
        rtcEngine?.enableAudioPropertiesReport(audioPropertiesConfig)
        rtcEngine?.setAudioScenario(AudioScenarioType.AICLIENT)

        updateState(E2ERTCState.Connecting)

        rtcRoom = rtcEngine?.createRTCRoom(cfg.roomId)
        if (rtcRoom == null) {
            updateState(E2ERTCState.Failed)
            return false
        }

        rtcRoom?.setRTCRoomEventHandler(rtcRoomEventHandler)

        val userInfo = UserInfo(cfg.userId, "{}")
        val roomConfig = RTCRoomConfig(ChannelProfile.CHANNEL_PROFILE_COMMUNICATION, true, false, true, false)

        // 空 token 或 "empty" 按无 token 入房
        val token = cfg.rtcToken
        val actualToken = if (token.isNullOrEmpty() || token == "empty") null else token

        // A non-zero result, or null, is a failure; success still leaves the state Connecting
        // until onRoomStateChanged reports state 0.
        val result = rtcRoom?.joinRoom(actualToken, userInfo, true, roomConfig)
        if (result != 0) {
            updateState(E2ERTCState.Failed)
            return false
        }

        // Capture starts right after the join request, while the state is still Connecting.
        rtcEngine?.startAudioCapture()
        return true
    }

    /** 断开 RTC 连接 */
    fun disconnect() {
        // Calls are skipped when the engine or room is null, so disconnecting twice or before
        // connecting only updates the state.
        rtcEngine?.stopAudioCapture()
        rtcRoom?.leaveRoom()
        rtcRoom?.destroy()
        rtcRoom = null
        updateState(E2ERTCState.Disconnected)
    }

    /** 清理资源 */
    fun cleanup() {
        disconnect()
        // Destroys the engine through a static call that takes no instance, then drops the
        // reference.
        RTCEngine.destroyRTCEngine()
        rtcEngine = null
    }

    /** 静音控制 */
    fun setMute(mute: Boolean) {
        // Without a room nothing changes, including isMute; muting stops publishing the local
        // audio stream rather than stopping capture.
        if (rtcRoom == null) return
        rtcRoom?.publishStreamAudio(!mute)
        _isMute = mute
    }

    /** 发送用户二进制消息 */
    fun sendUserBinaryMessage(userId: String, message: ByteArray): Int {
        // Returns -1 unless the room exists and the state is Connected; otherwise returns the SDK
        // result as an Int, with the message sent reliably and in order.
        if (rtcRoom == null || _state != E2ERTCState.Connected) return -1
        return rtcRoom?.sendUserBinaryMessage(userId, message, MessageConfig.RELIABLE_ORDERED)?.toInt() ?: -1
    }

    /** 发送房间广播消息 */
    fun sendRoomBinaryMessage(message: ByteArray): Int {
        if (rtcRoom == null || _state != E2ERTCState.Connected) return -1
        return rtcRoom?.sendRoomBinaryMessage(message)?.toInt() ?: -1
    }

    private fun updateState(newState: E2ERTCState) {
        // Notifies only on a real change: if state 0 arrives twice, onRTCStateChanged fires once
        // but onRTCConnected fires twice.
        if (_state != newState) {
            _state = newState
            delegate?.onRTCStateChanged(newState)
        }
    }

    private val rtcEngineEventHandler = object : IRTCEngineEventHandler() {
        override fun onError(error: Int) {
            delegate?.onRTCError(Exception("RTCEngine error: $error"))
        }

        override fun onLocalAudioPropertiesReport(audioPropertiesInfoList: Array<out LocalAudioPropertiesInfo>) {
            // Volume is forwarded only while Connected, with one delegate call per entry in the
            // list.
            if (_state == E2ERTCState.Connected) {
                for (audioPropertiesInfo in audioPropertiesInfoList) {
                    val volume = audioPropertiesInfo.audioPropertiesInfo.linearVolume
                    delegate?.onRTCLocalAudioVolume(volume)
                }
            }
        }
    }

    private val rtcRoomEventHandler = object : IRTCRoomEventHandler() {
        override fun onRoomStateChanged(roomId: String, uid: String, state: Int, extraInfo: String) {
            // Only 0, 3 and negative states are handled; any other value leaves the state
            // unchanged.
            when {
                state == 0 -> {
                    updateState(E2ERTCState.Connected)
                    delegate?.onRTCConnected()
                }
                state == 3 -> {
                    updateState(E2ERTCState.Disconnected)
                    delegate?.onRTCDisconnectedWithError(null)
                }
                state < 0 -> {
                    updateState(E2ERTCState.Failed)
                    // extraInfo becomes the exception message given to the delegate.
                    delegate?.onRTCDisconnectedWithError(Exception(extraInfo))
                }
            }
        }

        override fun onUserJoined(userInfo: UserInfo) {
            delegate?.onRTCRemoteUserJoined(userInfo.uid)
        }

        override fun onUserLeave(uid: String, reason: Int) {
            delegate?.onRTCRemoteUserLeft(uid)
        }

        override fun onRoomBinaryMessageReceived(uid: String, message: ByteBuffer) {
            // Copies the bytes between the buffer's position and limit, which advances its
            // position.
            val bytes = ByteArray(message.remaining())
            message.get(bytes)
            delegate?.onRTCBinaryMessageReceived(uid, bytes)
        }

        override fun onUserBinaryMessageReceived(uid: String, message: ByteBuffer) {
            // Room and user messages reach the same delegate method, so the receiver cannot tell
            // which kind arrived.
            val bytes = ByteArray(message.remaining())
            message.get(bytes)
            delegate?.onRTCBinaryMessageReceived(uid, bytes)
        }

        override fun onSubtitleMessageReceived(messages: Array<SubtitleMessage>) {
            delegate?.onRTCSubtitleMessageReceived(messages)
        }
    }
}
