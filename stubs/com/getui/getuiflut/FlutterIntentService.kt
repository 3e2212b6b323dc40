// Stand-in for the getuiflut plugin's intent service, to which the Getui push SDK (not rebuilt)
// hands push events; by default a clicked notification goes on to Dart.
package com.getui.getuiflut

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.igexin.sdk.message.GTNotificationMessage
import org.json.JSONObject

open class FlutterIntentService : Service() {
    open fun onNotificationMessageClicked(context: Context, message: GTNotificationMessage) {
        val json = JSONObject()
            .put("messageId", message.messageId)
            .put("taskId", message.taskId)
            .put("title", message.title)
            .put("content", message.content)
        GetuiflutPlugin.transmitMessageReceive(json.toString(), GetuiflutPlugin.StateType.onNotificationMessageClicked)
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
