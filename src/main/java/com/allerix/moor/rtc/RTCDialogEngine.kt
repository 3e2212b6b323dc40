/*
 * Runs one voice chat session on top of E2ERTCManager. startWithConfig turns a map into
 * RTCDialogConfig, copies the connection fields into an E2ERTCConfig, creates a manager, registers
 * this engine as its delegate and connects. The manager's callbacks come back through the override
 * methods, where they are mapped onto VoiceDialogState or passed on to the VoiceDialogDelegate.
 * currentState gates the calls: start runs only from Idle, and stop runs only from a state other
 * than Idle. The foreground service is started after connecting and stopped on stop, on cleanup
 * and on Failed.
 */
package com.allerix.moor.rtc

import android.content.Context
import com.ss.bytertc.engine.type.SubtitleMessage

/**
 * RTC 语聊引擎
 * 职责：
 * - 管理状态流转（Idle → Connecting → Connected → Error）
 * - 调用 E2ERTCManager，将 RTC 回调转换为枚举状态
 * - 持有 delegate，转发回调
 */
class RTCDialogEngine(private val context: Context) : E2ERTCManagerDelegate {
    /**
     * Stays null until the first start and is set back to null only by cleanup, so the send
     * methods return -1 and setMute does nothing before a session exists.
     */
    private var rtcManager: E2ERTCManager? = null
    
    // 当前状态
    var currentState: VoiceDialogState = VoiceDialogState.Idle
    
    // 回调代理
    private var delegate: VoiceDialogDelegate? = null
    
    // 配置信息
    private var config: RTCDialogConfig? = null
    
    /**
     * 设置回调代理
     */
    fun setDelegate(delegate: VoiceDialogDelegate) {
        // Replaces any earlier delegate. Callbacks that arrive while no delegate is set are
        // dropped through the safe calls.
        this.delegate = delegate
    }
    
    /**
     * 启动语聊（带配置）
     * @param configMap 配置Map，包含rtcAppId、rtcToken、roomId、userId、taskId等
     */
    fun startWithConfig(configMap: Map<String, Any?>) {
        // Any state other than Idle blocks a restart, Error included. After Failed, stopDialog or
        // cleanup must reset to Idle before starting again.
        if (currentState != VoiceDialogState.Idle) {
            return
        }
        
        // 解析配置
        val rtcConfig = RTCDialogConfig.fromMap(configMap)
        // fromMap throws before the state is touched if rtcAppId, roomId or userId is missing or
        // not a String, so the engine stays Idle. The stored config is what getAIUserId and
        // getLLMMode read.
        this.config = rtcConfig
        
        // 创建 E2EConfig
        val e2eConfig = E2ERTCConfig().apply {
            // Only these four fields reach the manager. taskId, aiUserId and llmMode stay in
            // config.
            rtcAppId = rtcConfig.rtcAppId
            rtcToken = rtcConfig.rtcToken
            roomId = rtcConfig.roomId
            userId = rtcConfig.userId
        }
        
        // 创建 RTC Manager
        rtcManager = E2ERTCManager(context)
        // Config and delegate are set before connectToRoom, so callbacks fired during connecting
        // reach this engine.
        rtcManager?.setConfig(e2eConfig)
        rtcManager?.setDelegate(this)
        
        // 更新状态
        setState(VoiceDialogState.Connecting)
        
        // 开始连接
        rtcManager?.connectToRoom()
        
        // 启动前台服务（连接已同步失败、状态为 Error 时不启动）
        if (currentState != VoiceDialogState.Error) VoiceCallForegroundService.start(context)
    }
    
    /**
     * 停止语聊
     */
    fun stopDialog() {
        // Returns early when already Idle, so onSessionEnded fires at most once per session.
        if (currentState == VoiceDialogState.Idle) {
            return
        }
        
        // 更新状态为断开中
        setState(VoiceDialogState.Disconnecting)
        
        // 断开 RTC 连接
        rtcManager?.disconnect()
        
        // 清空配置
        config = null
        
        // 更新状态为空闲
        setState(VoiceDialogState.Idle)
        
        // 通知会话结束
        delegate?.onSessionEnded()
        
        // 停止前台服务
        VoiceCallForegroundService.stop(context)
    }
    
    /**
     * 设置静音状态
     * @param mute true=静音，false=取消静音
     */
    fun setMute(mute: Boolean) {
        rtcManager?.setMute(mute)
    }
    
    /**
     * 清理资源（销毁引擎）
     */
    fun cleanup() {
        // stopDialog runs first so the delegate sees Disconnecting, Idle and onSessionEnded before
        // the manager is released.
        stopDialog()
        rtcManager?.cleanup()
        rtcManager = null
        // Assigned directly, so no onStateChanged is sent. The service is stopped again below even
        // when stopDialog returned early.
        currentState = VoiceDialogState.Idle
        
        // 确保前台服务已停止
        VoiceCallForegroundService.stop(context)
    }
    
    /**
     * 设置状态
     */
    private fun setState(newState: VoiceDialogState) {
        // Repeated states are suppressed. For example, two Connected callbacks in a row give one
        // onStateChanged.
        if (currentState != newState) {
            currentState = newState
            delegate?.onStateChanged(newState)
        }
    }
    
    // ==================== E2ERTCManagerDelegate 实现 ====================
    
    override fun onRTCStateChanged(state: E2ERTCState) {
        when (state) {
            E2ERTCState.Connected -> {
                setState(VoiceDialogState.Connected)
                // onRTCRemoteUserJoined also calls onAIJoined, so the delegate can receive it more
                // than once per session.
                delegate?.onAIJoined()
            }
            E2ERTCState.Disconnected -> {
                // Disconnected is ignored in Connecting, Error or Disconnecting. A Disconnected
                // callback raised inside stopDialog's disconnect therefore produces no onAILeft.
                if (currentState == VoiceDialogState.Connected) {
                    // 仅在之前已连接时回到空闲状态
                    setState(VoiceDialogState.Idle)
                    delegate?.onAILeft()
                }
            }
            E2ERTCState.Failed -> {
                // Applies from any state and reports code -1. The state stays Error until stop or
                // cleanup.
                setState(VoiceDialogState.Error)
                delegate?.onError(-1, "RTC connection failed")
                
                // 停止前台服务
                VoiceCallForegroundService.stop(context)
            }
            else -> {}
        }
    }
    
    override fun onRTCLocalAudioVolume(volume: Int) {
        delegate?.onVolumeChanged(volume)
    }
    
    override fun onRTCRemoteUserJoined(userId: String) {
        delegate?.onAIJoined()
    }
    
    override fun onRTCRemoteUserLeft(userId: String) {
        delegate?.onAILeft()
    }
    
    /**
     * Errors are forwarded with code -1 and leave the state unchanged.
     */
    override fun onRTCError(error: Exception) {
        delegate?.onError(-1, error.message ?: "RTC error")
    }
    
    override fun onRTCBinaryMessageReceived(userId: String, message: ByteArray) {
        delegate?.onBinaryMessageReceived(userId, message)
    }
    
    override fun onRTCSubtitleMessageReceived(messages: Array<SubtitleMessage>) {
        delegate?.onSubtitleMessageReceived(messages)
    }
    
    /**
     * 发送单播二进制消息
     * @param userId 目标用户ID
     * @param message 消息数据
     * @return RTC Manager 的返回值，未创建时为 -1
     */
    fun sendUserBinaryMessage(userId: String, message: ByteArray): Int {
        return rtcManager?.sendUserBinaryMessage(userId, message) ?: -1
    }
    
    /**
     * 发送房间二进制消息（用于发送给所有人）
     * @param message 消息数据
     * @return RTC Manager 的返回值，未创建时为 -1
     */
    fun sendRoomBinaryMessage(message: ByteArray): Int {
        return rtcManager?.sendRoomBinaryMessage(message) ?: -1
    }
    
    /**
     * 获取 AI 用户ID（从配置中获取）
     * @return AI 用户ID，默认 "999"
     */
    fun getAIUserId(): String {
        // config is cleared by stopDialog, so after a stop this returns the default again.
        return config?.aiUserId ?: "999"
    }
    
    /**
     * 获取 LLM 模式（从配置中获取）
     * @return LLM 模式，默认 "doubao"
     */
    fun getLLMMode(): String {
        return config?.llmMode ?: "doubao"
    }
    
    // 连接状态已由 onRTCStateChanged 处理，此处无需操作
    override fun onRTCConnected() {}
    
    override fun onRTCDisconnectedWithError(error: Exception?) {}
}
