// Stand-in for the RTC SDK's room, its configuration and user info (the RTC SDK and its cloud
// service are not to be had here): a user's place in a room of the in-process RTCCloud.
package com.ss.bytertc.engine

import android.os.Handler
import android.os.Looper
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler
import com.ss.bytertc.engine.type.ChannelProfile
import com.ss.bytertc.engine.type.MessageConfig
import com.ss.bytertc.engine.type.SubtitleMessage

class RTCRoom internal constructor(val roomId: String, private val engineRooms: MutableList<RTCRoom>) {
    private val main = Handler(Looper.getMainLooper())
    private var handler: IRTCRoomEventHandler? = null
    internal var user: UserInfo? = null

    fun setRTCRoomEventHandler(handler: IRTCRoomEventHandler) {
        this.handler = handler
    }

    /** 0 once joined; a negative code when this room object is in use already. */
    fun joinRoom(token: String?, userInfo: UserInfo, isUserVisible: Boolean, roomConfig: RTCRoomConfig): Int =
        RTCCloud.join(this, userInfo)

    fun leaveRoom(): Int = RTCCloud.leave(this)

    /** Leaves if still in the room, and releases this room object from its engine. */
    fun destroy() {
        leaveRoom()
        handler = null
        engineRooms.remove(this)
    }

    /** No audio travels through the stand-in, so publishing changes nothing the others see. */
    fun publishStreamAudio(publish: Boolean): Int = 0

    /** A message id, or a negative code when this user is in no room or [uid] is not in it. */
    fun sendUserBinaryMessage(uid: String, message: ByteArray, config: MessageConfig): Long =
        RTCCloud.sendToUser(this, uid, message)

    fun sendRoomBinaryMessage(message: ByteArray): Long = RTCCloud.sendToRoom(this, message)

    /** The cloud's subtitles of this user's speech, sent to the others in the room. */
    fun sendSubtitleMessages(messages: Array<SubtitleMessage>): Int = RTCCloud.sendSubtitles(this, messages)

    internal fun deliver(event: IRTCRoomEventHandler.() -> Unit) {
        main.post { handler?.event() }
    }
}

class RTCRoomConfig(
    val channelProfile: ChannelProfile,
    val isAutoPublish: Boolean,
    val isAutoPublishVideo: Boolean,
    val isAutoSubscribeAudio: Boolean,
    val isAutoSubscribeVideo: Boolean
)

class UserInfo(val uid: String, val extraInfo: String)
