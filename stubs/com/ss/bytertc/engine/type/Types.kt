// Stand-ins for the RTC SDK's types (the RTC SDK is not to be had here).
package com.ss.bytertc.engine.type

enum class AudioScenarioType { AICLIENT }

enum class ChannelProfile { CHANNEL_PROFILE_COMMUNICATION }

enum class MessageConfig { RELIABLE_ORDERED }

enum class SubtitleMode { SUBTITLE_MODE_RECOGNITION }

class SubtitleMessage(
    val userId: String?,
    val text: String?,
    val language: String?,
    val mode: SubtitleMode,
    val sequence: Int,
    val definite: Boolean
)
