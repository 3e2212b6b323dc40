/*
 * Callbacks that E2ERTCManager makes from SDK events and from its own state changes.
 */
package com.allerix.moor.rtc

import com.ss.bytertc.engine.type.SubtitleMessage

/** RTC 管理器代理 */
interface E2ERTCManagerDelegate {
    fun onRTCStateChanged(state: E2ERTCState)
    fun onRTCConnected()
    /**
     * The error is null for a state-3 disconnect and carries extraInfo when the room reports a
     * negative state.
     */
    fun onRTCDisconnectedWithError(error: Exception?)
    fun onRTCError(error: Exception)
    fun onRTCLocalAudioVolume(volume: Int)
    fun onRTCBinaryMessageReceived(userId: String, message: ByteArray)
    fun onRTCSubtitleMessageReceived(messages: Array<SubtitleMessage>)
    fun onRTCRemoteUserJoined(userId: String)
    fun onRTCRemoteUserLeft(userId: String)
}
