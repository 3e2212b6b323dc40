// Stand-in for the OAID library, which asks the phone maker's device service for the device's
// advertising identifier. Here the device's identifier is made once and kept in the device's own
// preferences.
package com.github.gzuliyujiang.oaid

import android.content.Context
import java.util.UUID

object DeviceID {
    @JvmStatic
    fun getOAID(context: Context, getter: IGetter) {
        getter.onOAIDGetComplete(deviceOaid(context))
    }

    internal fun deviceOaid(context: Context): String {
        val prefs = context.getSharedPreferences("device_oaid", Context.MODE_PRIVATE)
        return prefs.getString("oaid", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("oaid", it).apply() }
    }
}
