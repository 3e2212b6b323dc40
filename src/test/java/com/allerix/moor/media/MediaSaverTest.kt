/*
 * Saves an image and a video through the media_saver channel against Robolectric's content
 * resolver. It checks the returned URIs, the written bytes, and the inserted and updated rows. A
 * second test covers missing arguments and a failed save.
 */
package com.allerix.moor.media

import android.net.Uri
import android.provider.MediaStore
import com.allerix.moor.await
import com.allerix.moor.dart
import com.allerix.moor.startApp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

/** Job 12: media saved to the gallery. */
@RunWith(RobolectricTestRunner::class)
class MediaSaverTest {
    @Test
    fun imageAndVideoAreSavedUnderTheAppsFolders() {
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        val image = ByteArrayOutputStream()
        val video = ByteArrayOutputStream()
        // The registered URIs match the …/1 and …/2 that the two inserts are expected to return,
        // so each write lands in its own buffer.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), image)
        resolver.registerOutputStream(Uri.parse("${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/2"), video)
        // A real temporary file is needed because saveVideo copies from a path. Its random name is
        // also the expected display name.
        val clip = File.createTempFile("clip", ".mp4").apply { writeBytes(byteArrayOf(9, 8, 7)) }
        val dart = startApp().dart
        val channel = "com.allerix.moor/media_saver"

        // await keeps running the main looper until the reply from the IO coroutine arrives.
        val savedImage = dart.callFromDart(channel, "saveImage", mapOf("bytes" to byteArrayOf(1, 2, 3), "name" to "card.png")).await()
        val savedVideo = dart.callFromDart(channel, "saveVideo", mapOf("path" to clip.path)).await()

        assertEquals("content://media/external/images/media/1", savedImage.value)
        assertEquals("content://media/external/video/media/2", savedVideo.value)
        assertArrayEquals(byteArrayOf(1, 2, 3), image.toByteArray())
        assertArrayEquals(byteArrayOf(9, 8, 7), video.toByteArray())
        val inserted = resolver.insertStatements.map { it.contentValues }
        // These rows carry RELATIVE_PATH only when the runtime SDK is Q or newer.
        assertEquals(listOf("Pictures/Moor", "Movies/Moor"), inserted.map { it.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) })
        assertEquals(listOf("card.png", clip.name), inserted.map { it.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) })
        // There is one update per save, and each sets IS_PENDING back to 0.
        assertEquals(listOf(0, 0), resolver.updateStatements.map { it.contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING) })
    }

    @Test
    fun missingArgumentsAndFailedSavesAreErrors() {
        val dart = startApp().dart
        val channel = "com.allerix.moor/media_saver"
        // Argument errors are answered before any coroutine starts, so these two calls need no
        // await.
        assertEquals("INVALID_ARGUMENT", dart.callFromDart(channel, "saveImage", mapOf("name" to "card.png")).error?.code)
        assertEquals("INVALID_ARGUMENT", dart.callFromDart(channel, "saveVideo", emptyMap<String, Any>()).error?.code)
        // A missing file fails only inside the IO coroutine, so this call has to be awaited.
        assertEquals("SAVE_FAILED", dart.callFromDart(channel, "saveVideo", mapOf("path" to "/no/such.mp4")).await().error?.code)
    }
}
