// Stand-ins for the RTC SDK's engine configuration and audio reports (the RTC SDK is not to be had here).
package com.ss.bytertc.engine.data

import android.content.Context

class EngineConfig {
    var context: Context? = null
    var appID: String? = null
}

/** [interval] in milliseconds between reports. */
class AudioPropertiesConfig(val interval: Int)

/** [linearVolume] from 0 to 255. */
class AudioPropertiesInfo(val linearVolume: Int)

class LocalAudioPropertiesInfo(val audioPropertiesInfo: AudioPropertiesInfo)
