// Stand-ins for the RTC SDK's event handlers (the RTC SDK is not to be had here): each event does
// nothing unless overridden.
package com.ss.bytertc.engine.handler

import com.ss.bytertc.engine.UserInfo
import com.ss.bytertc.engine.data.LocalAudioPropertiesInfo
import com.ss.bytertc.engine.type.SubtitleMessage
import java.nio.ByteBuffer

abstract class IRTCEngineEventHandler {
    open fun onError(error: Int) {}
    open fun onLocalAudioPropertiesReport(audioPropertiesInfos: Array<out LocalAudioPropertiesInfo>) {}
}

abstract class IRTCRoomEventHandler {
    open fun onRoomStateChanged(roomId: String, uid: String, state: Int, extraInfo: String) {}
    open fun onUserJoined(userInfo: UserInfo) {}
    open fun onUserLeave(uid: String, reason: Int) {}
    open fun onRoomBinaryMessageReceived(uid: String, message: ByteBuffer) {}
    open fun onUserBinaryMessageReceived(uid: String, message: ByteBuffer) {}
    open fun onSubtitleMessageReceived(messages: Array<SubtitleMessage>) {}
}
