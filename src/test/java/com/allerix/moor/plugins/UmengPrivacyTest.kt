package com.allerix.moor.plugins

import com.allerix.moor.dart
import com.allerix.moor.startApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 9: Umeng starts only after the user's consent. */
@RunWith(RobolectricTestRunner::class)
class UmengPrivacyTest {
    @Test
    fun initSdkWaitsForConsent() {
        val dart = startApp().dart
        val umeng = "umeng_privacy_plugin"
        val keys = mapOf("appKey" to "key", "channel" to "internal")
        dart.callFromDart(umeng, "setPrivacyConsent", mapOf("consent" to false))

        assertEquals("NO_CONSENT", dart.callFromDart(umeng, "initSdk", keys).error?.code)
        assertEquals("INVALID_ARGUMENT", dart.callFromDart(umeng, "initSdk", mapOf("appKey" to "key")).error?.code)
        assertEquals(true, dart.callFromDart(umeng, "setPrivacyConsent", mapOf("consent" to true)).value)
        assertEquals(true, dart.callFromDart(umeng, "hasConsent").value)
        assertEquals(true, dart.callFromDart(umeng, "initSdk", keys).value)
        assertEquals("NOT_AVAILABLE", dart.callFromDart(umeng, "logCustomMessage").error?.code)
    }
}
