package com.allerix.moor.rtc

import com.ss.bytertc.engine.type.SubtitleMessage

/**
 * 语聊代理接口
 */
interface VoiceDialogDelegate {
    /**
     * 状态变化
     */
    fun onStateChanged(state: VoiceDialogState)
    
    /**
     * 音量变化
     * @param volume 音量值
     */
    fun onVolumeChanged(volume: Int)
    
    /**
     * AI 用户加入
     */
    fun onAIJoined()
    
    /**
     * AI 用户离开
     */
    fun onAILeft()
    
    /**
     * 会话结束
     */
    fun onSessionEnded()
    
    /**
     * 错误回调
     */
    fun onError(errorCode: Int, message: String)
    
    /**
     * 接收到二进制消息
     * @param userId 发送消息的用户ID
     * @param message 二进制消息数据
     */
    fun onBinaryMessageReceived(userId: String, message: ByteArray)
    
    /**
     * 接收到字幕消息
     * @param messages 字幕消息数组
     */
    fun onSubtitleMessageReceived(messages: Array<SubtitleMessage>)
}
