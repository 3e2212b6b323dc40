/*
 * Push intent service that, on a notification click, packs the message fields into JSON and passes
 * it to the Getui Flutter plugin through reflection, falling back to the base handling if that
 * throws.
 */
package com.getui.getuiflut

import android.content.Context
import android.util.Log
import com.igexin.sdk.message.GTNotificationMessage
import org.json.JSONObject

/**
 * 在官方 FlutterIntentService 基础上，额外转发「通知点击」携带的 payload。
 */
class MoorGetuiIntentService : FlutterIntentService() {

    override fun onNotificationMessageClicked(context: Context, message: GTNotificationMessage) {
        try {
            val json = JSONObject().apply {
                put("messageId", message.messageId)
                put("taskId", message.taskId)
                put("title", message.title)
                put("content", message.content)
                // A missing payload is written as JSON null, so the key is always present.
                put("payload", message.payload ?: JSONObject.NULL)
            }
            forwardClick(json.toString())
        } catch (e: Exception) {
            Log.e(TAG, "转发通知点击 payload 失败", e)
            super.onNotificationMessageClicked(context, message)
        }
    }

    companion object {
        private const val TAG = "MoorGetuiIntentService"

        /**
         * Also used by GetuiPushClickHelper for a payload in the intent that opens the app.
         */
        internal fun forwardClick(payloadJson: String) {
            val pluginClass = Class.forName("com.getui.getuiflut.GetuiflutPlugin")
            val stateTypeClass = Class.forName("com.getui.getuiflut.GetuiflutPlugin\$StateType")
            // If no constant has that name, returns silently without forwarding.
            val enumValue = stateTypeClass.enumConstants?.firstOrNull {
                (it as Enum<*>).name == "onNotificationMessageClicked"
            } ?: return
            val method = pluginClass.getDeclaredMethod(
                "transmitMessageReceive",
                String::class.java,
                stateTypeClass
            )
            method.isAccessible = true
            // Null receiver means transmitMessageReceive is called as a static method; reflection
            // errors propagate to the caller.
            method.invoke(null, payloadJson, enumValue)
        }
    }
}
