// Stand-in for the OAID library's registration (see DeviceID.kt): makes the identifier ready.
package com.github.gzuliyujiang.oaid

import android.app.Application

object DeviceIdentifier {
    @JvmStatic
    fun register(application: Application) {
        DeviceID.deviceOaid(application)
    }
}
