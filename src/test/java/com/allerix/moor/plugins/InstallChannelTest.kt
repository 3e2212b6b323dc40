/*
 * Builds a minimal APK whose signing block holds a Walle channel entry, points the app's sourceDir
 * at it, and checks the walle_channel answers. The installer name is withheld until Getui consent
 * is given through getui_privacy_plugin. After consent, the channel, the installer, the inferred
 * channel and the package name come back. A block without a channel key answers null.
 */
package com.allerix.moor.plugins

import com.allerix.moor.dart
import com.allerix.moor.startApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Jobs 8 and 10: the install channel, with the installer looked up only after Getui consent. */
@RunWith(RobolectricTestRunner::class)
class InstallChannelTest {
    /** An APK whose signing block holds what the Walle packer writes: JSON under ID 0x71777777. */
    private fun apkWithChannel(json: String): File {
        val value = json.toByteArray()
        // The block size leaves out its own leading field. It counts the 8-byte pair length and
        // 4-byte ID (12), the value, then the 8-byte trailing size and 16-byte magic (24). A
        // 26-byte JSON gives 62, so the buffer is 70 bytes.
        val blockSize = 12L + value.size + 24
        val block = ByteBuffer.allocate(8 + blockSize.toInt()).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(blockSize).putLong(4L + value.size).putInt(0x71777777).put(value)
            .putLong(blockSize).put("APK Sig Block 42".toByteArray())
        // This is a 22-byte end-of-central-directory record: the signature, zeroed disk numbers
        // and entry counts, a zero directory size, the directory offset set to the block's end,
        // and no comment. A reader looks for the signing block just before that offset.
        val endOfCentralDirectory = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x06054b50).putLong(0).putInt(0).putInt(block.capacity()).putShort(0)
        // The block comes first in the file, so its end is exactly the offset written above.
        return File.createTempFile("base", ".apk").apply { writeBytes(block.array() + endOfCentralDirectory.array()) }
    }

    @Test
    fun installerNeedsGetuiConsentAndNamesTheStoreChannel() {
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.sourceDir = apkWithChannel("""{"channel":"xiaomi_walle"}""").path
        app.packageManager.setInstallerPackageName(app.packageName, "com.huawei.appmarket")
        val dart = startApp().dart
        val walle = "com.allerix.moor/walle_channel"
        // Consent is set to false explicitly because it is held in a companion object that can
        // outlive a single test.
        dart.callFromDart("getui_privacy_plugin", "setPrivacyConsent", mapOf("consent" to false))

        // Without consent the installer lookup answers null, even though an installer is set.
        assertEquals(null, dart.callFromDart(walle, "getInstallerPackageName").value)
        assertEquals(true, dart.callFromDart("getui_privacy_plugin", "setPrivacyConsent", mapOf("consent" to true)).value)
        assertEquals(true, dart.callFromDart("getui_privacy_plugin", "hasConsent").value)
        assertEquals("com.huawei.appmarket", dart.callFromDart(walle, "getInstallerPackageName").value)
        assertEquals(mapOf("walleChannel" to "xiaomi_walle", "installerPackageName" to "com.huawei.appmarket",
            "inferredChannel" to "huawei", "packageName" to "com.allerix.moor"),
            dart.callFromDart(walle, "getChannelInfo").value)

        // The file is swapped after start, so getChannel is expected to read the APK on each call.
        // JSON without a channel key then answers null.
        app.applicationInfo.sourceDir = apkWithChannel("""{"other":"x"}""").path
        assertEquals(null, dart.callFromDart(walle, "getChannel").value)
    }
}
