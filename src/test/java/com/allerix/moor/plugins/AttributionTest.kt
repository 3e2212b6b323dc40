/*
 * Fakes a store app with an install-referrer service and checks what the android_attribution
 * channel answers. It expects a non-empty OAID plus the referrer the service returns, and the same
 * map on a repeated call. When the service does not connect in time, it expects an empty referrer
 * with the OAID still present.
 */
package com.allerix.moor.plugins

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import com.allerix.moor.await
import com.allerix.moor.dart
import com.allerix.moor.startApp
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 7: the device's OAID and the referrer that the store's install-referrer service gives. */
@RunWith(RobolectricTestRunner::class)
class AttributionTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The device: a store app whose install-referrer service knows how the app was installed. */
    private fun installStore() {
        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val packages = shadowOf(app.packageManager)
        packages.installPackage(PackageInfo().apply { packageName = store.packageName; longVersionCode = 80837300 })
        packages.addServiceIfNotPresent(store)
        // The intent filter lets an implicit bind with this action resolve to the store's service.
        packages.addIntentFilterForService(store, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        // Binding to the store component hands back this stub, so the referrer request is answered
        // in-process.
        shadowOf(app).setComponentNameAndServiceForBindService(store, object : IGetInstallReferrerService.Stub() {
            // The referrer echoes the package name from the request, giving
            // utm_source=store&for=com.allerix.moor, so the assertion also checks that the app
            // sent its own package.
            override fun c(request: Bundle) = Bundle().apply {
                putString("install_referrer", "utm_source=store&for=${request.getString("package_name")}")
            }
        })
    }

    @Test
    fun attributionAnswersTheOaidAndTheInstallReferrer() {
        installStore()
        val dart = startApp().dart

        // preRegisterOAID answers null at once, without needing await.
        assertEquals(null, dart.callFromDart("com.allerix.moor/android_attribution", "preRegisterOAID").value)
        val first = dart.callFromDart("com.allerix.moor/android_attribution", "getAttributionData").await().value as Map<*, *>
        val second = dart.callFromDart("com.allerix.moor/android_attribution", "getAttributionData").await().value as Map<*, *>

        assertEquals("utm_source=store&for=com.allerix.moor", first["installReferrer"])
        assertTrue((first["oaid"] as String).isNotEmpty())
        // A second call must give an equal map, with the OAID and the referrer both included.
        assertEquals(first, second)
    }

    @Test
    fun aReferrerServiceThatDoesNotConnectInTimeStillLeavesTheOaid() {
        installStore()
        val dart = startApp().dart
        val reply = dart.callFromDart("com.allerix.moor/android_attribution", "getAttributionData")
        // The store's service connects on the main thread, which is not run until the 8-second wait is over.
        Thread.sleep(9500)
        // await then runs the main looper, and the reply it receives is the one built after the
        // wait gave up.
        val data = reply.await().value as Map<*, *>

        // A referrer that never arrived is answered as an empty string, not as null.
        assertEquals("", data["installReferrer"])
        assertTrue((data["oaid"] as String).isNotEmpty())
    }
}
