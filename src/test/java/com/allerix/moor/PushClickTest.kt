/*
 * Checks both ways a push-notification click reaches Dart on the getuiflut channel. The first is
 * the Getui intent service's click callback. The second is a payload extra on an intent that
 * starts or re-delivers to MainActivity. Each case reads the calls recorded as invoked on Dart and
 * compares the channel, the method and the JSON argument.
 */
package com.allerix.moor

import android.content.Intent
import com.getui.getuiflut.MoorGetuiIntentService
import com.igexin.sdk.message.GTNotificationMessage
import io.flutter.plugin.common.DartCall
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 18: a clicked push notification reaches Dart as JSON. */
@RunWith(RobolectricTestRunner::class)
class PushClickTest {
    @Test
    fun clickedNotificationReachesDartWithItsPayload() {
        val dart = startApp().dart
        val service = Robolectric.buildService(MoorGetuiIntentService::class.java).create().get()
        service.onNotificationMessageClicked(service, GTNotificationMessage("m1", "t1", "Title", "Body", """{"route":"/chat"}"""))
        // Runs the main looper's pending work, so the forwarded call is recorded before it is
        // read.
        idleMain()

        val call = dart.invokedOnDart.single()
        assertEquals("getuiflut" to "onNotificationMessageClicked", call.channel to call.method)
        val json = JSONObject(call.arguments as String)
        assertEquals("""{"route":"/chat"}""", json.getString("payload"))
        // The message id, task id, title and body arrive as separate JSON fields. They are joined
        // here to compare them in one assertion.
        assertEquals("m1 t1 Title Body", listOf("messageId", "taskId", "title", "content").joinToString(" ") { json.getString(it) })
    }

    @Test
    fun payloadInTheLaunchIntentIsForwardedOnce() {
        val launch = Intent().putExtra("payload", "p1")
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val dart = controller.get().dart
        idleMain()
        // The extra has been removed once forwarded, so the same intent cannot forward it a second
        // time.
        assertFalse(controller.get().intent.hasExtra("payload"))
        controller.newIntent(Intent().putExtra("payload", "p2"))
        // An intent without a payload forwards nothing, so exactly two clicks, p1 then p2, are
        // expected.
        controller.newIntent(Intent())
        idleMain()

        val click = { p: String -> DartCall("getuiflut", "onNotificationMessageClicked", """{"payload":"$p"}""") }
        assertEquals(listOf(click("p1"), click("p2")), dart.invokedOnDart)
    }
}
