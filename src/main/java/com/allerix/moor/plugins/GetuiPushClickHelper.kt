package com.allerix.moor.plugins

import android.app.Activity
import android.content.Intent
import com.getui.getuiflut.MoorGetuiIntentService
import org.json.JSONObject

/**
 * 处理推送通知打开 App 时 Intent 携带的 payload
 */
object GetuiPushClickHelper {
    private const val EXTRA_PAYLOAD = "payload"

    /**
     * Forwards the payload to Dart as a notification click, as MoorGetuiIntentService does, and
     * removes it from the intent so that it is forwarded once. Any other intent is left alone.
     */
    fun handlePushClick(activity: Activity, intent: Intent?) {
        val payload = intent?.getStringExtra(EXTRA_PAYLOAD) ?: return
        intent.removeExtra(EXTRA_PAYLOAD)
        MoorGetuiIntentService.forwardClick(JSONObject().put(EXTRA_PAYLOAD, payload).toString())
    }
}
