/*
 * Drives three channels from the Dart side of a freshly started MainActivity and checks the
 * replies and the Android state they change. The first turns drawable names into resource URIs,
 * the second checks and requests the record-audio permission, and the third switches WebView
 * over-scroll.
 */
package com.allerix.moor

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 2, 5 and 11: notification resources, the microphone permission, WebView scroll. */
@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val notifications = "dexterx.dev/flutter_local_notifications_example"

    @Test
    fun drawableToUriNamesTheResourceAndFailsForAnUnknownName() {
        val dart = startApp().dart
        assertEquals("android.resource://com.allerix.moor/drawable/ic_pin_on",
            dart.callFromDart(notifications, "drawableToUri", "ic_pin_on").value)
        // An unknown drawable name must come back as an error with the code error, not as a null
        // value.
        assertEquals("error", dart.callFromDart(notifications, "drawableToUri", "no_such_drawable").error?.code)
        // getAlarmUri takes no argument and answers the URI of the system alarm alert setting.
        assertEquals("content://settings/system/alarm_alert", dart.callFromDart(notifications, "getAlarmUri").value)
    }

    @Test
    fun microphonePermissionIsCheckedAndRequested() {
        val activity = startApp()
        // Robolectric grants no runtime permissions by default, so the first check answers false.
        assertEquals(false, activity.dart.callFromDart("flutter_rtc_dialog", "checkPermission").value)
        activity.dart.callFromDart("flutter_rtc_dialog", "requestPermission")
        // The request is recorded by the activity's shadow instead of being shown, and its
        // permissions and request code are read back from there.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        assertEquals(1001, request.requestCode)
        // Granting through the shadow changes what the next checkPermission call answers, without
        // any dialog.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(true, activity.dart.callFromDart("flutter_rtc_dialog", "checkPermission").value)
    }

    @Test
    fun webViewOverScrollIsSwitchedOffAndBackOn() {
        val activity = startApp()
        val webView = WebView(activity)
        // The WebView is added under the activity's content view, where the scroll calls are
        // expected to act on it.
        activity.findViewById<ViewGroup>(android.R.id.content).addView(webView)
        activity.dart.callFromDart("webview_scroll_control", "disableScroll")
        assertEquals(View.OVER_SCROLL_NEVER, webView.overScrollMode)
        activity.dart.callFromDart("webview_scroll_control", "enableScroll")
        assertEquals(View.OVER_SCROLL_IF_CONTENT_SCROLLS, webView.overScrollMode)
        // A method this channel does not handle answers notImplemented.
        assertTrue(activity.dart.callFromDart("webview_scroll_control", "scrollTo").notImplemented)
    }
}
