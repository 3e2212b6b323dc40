package com.allerix.moor.rtc

/**
 * RTC 语聊配置类
 * @property rtcAppId RTC AppId（必填）
 * @property rtcToken RTC Token（可选，默认空字符串）
 * @property roomId 房间ID（必填）
 * @property userId 本地用户ID（必填）
 * @property taskId AI任务ID（可选，默认空字符串）
 * @property aiUserId AI用户ID（可选，默认 "999"）
 * @property llmMode LLM模式（可选，默认 "doubao"）
 */
data class RTCDialogConfig(
    val rtcAppId: String,
    val rtcToken: String,
    val roomId: String,
    val userId: String,
    val taskId: String,
    val aiUserId: String = "999",
    val llmMode: String = "doubao"
) {
    companion object {
        /**
         * 从 Map 创建配置
         */
        fun fromMap(map: Map<String, Any?>): RTCDialogConfig {
            // Because of `as? String`, a value of another type counts as missing. A missing
            // rtcAppId, roomId or userId throws IllegalArgumentException. The other keys fall back
            // to "" or to the constructor's defaults.
            return RTCDialogConfig(
                rtcAppId = map["rtcAppId"] as? String ?: throw IllegalArgumentException("rtcAppId is required"),
                rtcToken = map["rtcToken"] as? String ?: "",
                roomId = map["roomId"] as? String ?: throw IllegalArgumentException("roomId is required"),
                userId = map["userId"] as? String ?: throw IllegalArgumentException("userId is required"),
                taskId = map["taskId"] as? String ?: "",
                aiUserId = map["aiUserId"] as? String ?: "999",
                llmMode = map["llmMode"] as? String ?: "doubao"
            )
        }
    }
}
