package com.allerix.moor.rtc

/** RTC 连接配置 */
data class E2ERTCConfig(
    var rtcAppId: String = "",
    var rtcToken: String = "",
    var roomId: String = "",
    var userId: String = ""
)
