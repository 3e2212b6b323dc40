/*
 * Lists the dialog states, each with an Int code; the codes are not consecutive (0, 1, 2, 6, 7,
 * 9). toStringName returns each constant's own name through an exhaustive when, so a new constant
 * needs a new branch.
 */
package com.allerix.moor.rtc

/**
 * 语聊状态枚举
 * stringName 使用大驼峰命名，与枚举名保持一致
 */
enum class VoiceDialogState(val value: Int) {
    // 空闲/默认状态
    Idle(0),
    
    // 连接中
    Connecting(1),
    
    // AI 任务启动中
    StartingAI(2),
    
    // 已连接
    Connected(6),
    
    // 断开中
    Disconnecting(7),
    
    // 错误
    Error(9);
    
    /**
     * 获取状态字符串名称（大驼峰）
     */
    fun toStringName(): String {
        return when (this) {
            Idle -> "Idle"
            Connecting -> "Connecting"
            StartingAI -> "StartingAI"
            Connected -> "Connected"
            Disconnecting -> "Disconnecting"
            Error -> "Error"
        }
    }
}
