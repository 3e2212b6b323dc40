// Stand-in for the RTC SDK's cloud service (not to be had here), in process: rooms by id hold the
// users that joined them and pass their messages on. Each callback reaches its room on the main
// thread after the call that caused it returns. microphoneLevel is the stand-in microphone.
package com.ss.bytertc.engine

import com.ss.bytertc.engine.type.SubtitleMessage
import java.nio.ByteBuffer

object RTCCloud {
    /** The level (0 to 255) that a capturing engine reports for the local microphone. */
    @Volatile
    var microphoneLevel = 0

    private val rooms = HashMap<String, LinkedHashMap<String, RTCRoom>>()
    private var lastMessageId = 0L

    @Synchronized
    internal fun join(room: RTCRoom, user: UserInfo): Int {
        if (room.user != null) return -1
        val members = rooms.getOrPut(room.roomId) { LinkedHashMap() }
        val present = members.values.toList()
        members[user.uid] = room
        room.user = user
        room.deliver { onRoomStateChanged(room.roomId, user.uid, 0, "{}") }
        for (other in present) {
            other.deliver { onUserJoined(user) }
            room.deliver { onUserJoined(other.user!!) }
        }
        return 0
    }

    @Synchronized
    internal fun leave(room: RTCRoom): Int {
        val user = room.user ?: return -1
        val members = rooms.getValue(room.roomId)
        members.remove(user.uid)
        room.user = null
        members.values.forEach { it.deliver { onUserLeave(user.uid, 0) } }
        return 0
    }

    @Synchronized
    internal fun sendToUser(from: RTCRoom, uid: String, message: ByteArray): Long {
        val sender = from.user?.uid ?: return -1
        val target = rooms[from.roomId]?.get(uid) ?: return -2
        val bytes = message.copyOf()
        target.deliver { onUserBinaryMessageReceived(sender, ByteBuffer.wrap(bytes)) }
        return ++lastMessageId
    }

    @Synchronized
    internal fun sendToRoom(from: RTCRoom, message: ByteArray): Long {
        val sender = from.user?.uid ?: return -1
        val bytes = message.copyOf()
        others(from).forEach { it.deliver { onRoomBinaryMessageReceived(sender, ByteBuffer.wrap(bytes)) } }
        return ++lastMessageId
    }

    @Synchronized
    internal fun sendSubtitles(from: RTCRoom, messages: Array<SubtitleMessage>): Int {
        if (from.user == null) return -1
        others(from).forEach { it.deliver { onSubtitleMessageReceived(messages) } }
        return 0
    }

    private fun others(from: RTCRoom) = rooms.getValue(from.roomId).values.filter { it !== from }
}
