// Stand-in for the RTC SDK's engine (the RTC SDK and its cloud service are not to be had here).
// It joins rooms of the in-process RTCCloud and, while it captures audio with reports enabled,
// reports the stand-in microphone's level at the set interval, on the main thread.
package com.ss.bytertc.engine

import android.os.Handler
import android.os.Looper
import com.ss.bytertc.engine.data.AudioPropertiesConfig
import com.ss.bytertc.engine.data.AudioPropertiesInfo
import com.ss.bytertc.engine.data.EngineConfig
import com.ss.bytertc.engine.data.LocalAudioPropertiesInfo
import com.ss.bytertc.engine.handler.IRTCEngineEventHandler
import com.ss.bytertc.engine.type.AudioScenarioType

class RTCEngine private constructor(private val handler: IRTCEngineEventHandler) {
    private val main = Handler(Looper.getMainLooper())
    private val rooms = mutableListOf<RTCRoom>()
    private var reportIntervalMs = 0L
    private var capturing = false
    private val report = object : Runnable {
        override fun run() {
            val level = AudioPropertiesInfo(RTCCloud.microphoneLevel)
            handler.onLocalAudioPropertiesReport(arrayOf(LocalAudioPropertiesInfo(level)))
            main.postDelayed(this, reportIntervalMs)
        }
    }

    fun enableAudioPropertiesReport(config: AudioPropertiesConfig) {
        reportIntervalMs = config.interval.toLong()
        scheduleReports()
    }

    /** The stand-in has one audio path, so the scenario changes nothing. */
    fun setAudioScenario(scenario: AudioScenarioType) {}

    fun createRTCRoom(roomId: String): RTCRoom = RTCRoom(roomId, rooms).also { rooms += it }

    fun startAudioCapture() {
        capturing = true
        scheduleReports()
    }

    fun stopAudioCapture() {
        capturing = false
        scheduleReports()
    }

    private fun scheduleReports() {
        main.removeCallbacks(report)
        if (capturing && reportIntervalMs > 0) main.postDelayed(report, reportIntervalMs)
    }

    companion object {
        private val engines = mutableListOf<RTCEngine>()

        /** Null without an app id, as the SDK refuses it. */
        @JvmStatic
        fun createRTCEngine(config: EngineConfig, handler: IRTCEngineEventHandler): RTCEngine? {
            if (config.appID.isNullOrEmpty()) return null
            return RTCEngine(handler).also { engines += it }
        }

        @JvmStatic
        fun destroyRTCEngine() {
            for (engine in engines) {
                engine.stopAudioCapture()
                engine.rooms.forEach { it.leaveRoom() }
            }
            engines.clear()
        }
    }
}
