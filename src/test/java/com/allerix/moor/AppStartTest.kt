/*
 * Starts the app once and checks three effects of start-up. The first is the exact set of method
 * channels with handlers on the engine. The second is that umeng_privacy_plugin reports
 * pre-initialisation. The third is the signing certificate's MD5 logged under the SignatureHelper
 * tag.
 */
package com.allerix.moor

import android.content.pm.Signature
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startRegistersChannelsAndLogsSignature() {
        val app = RuntimeEnvironment.getApplication()
        val cert = byteArrayOf(1, 2, 3, 4)
        // Gives the package a known signing certificate before start, so the expected digest can
        // be computed here.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(cert))

        val activity = startApp()

        // The set must match exactly, so a channel added or dropped at start-up fails the test.
        assertEquals(setOf(
            "com.allerix.moor/media_saver", "getui_privacy_plugin",
            "com.allerix.moor/android_attribution", "com.allerix.moor/walle_channel",
            "com.allerix.moor/notification_settings", "com.allerix.moor/exact_alarm_settings",
            "umeng_privacy_plugin", "webview_scroll_control", "dexterx.dev/flutter_local_notifications_example",
            "com.allerix.moor/widget_refresh", "flutter_rtc_dialog"), activity.dart.methodChannels)
        // Pre-initialisation is expected to have happened during start, before any other Dart
        // call.
        assertEquals(true, activity.dart.callFromDart("umeng_privacy_plugin", "isPreInitialized").value)
        // The digest is written as lower-case hex with two digits per byte, so byte 0x0a becomes
        // 0a. The logged line has to match in full.
        val md5 = MessageDigest.getInstance("MD5").digest(cert).joinToString("") { "%02x".format(it) }
        assertTrue(ShadowLog.getLogsForTag("SignatureHelper").any { it.msg == "MD5 签名: $md5" })
    }
}
