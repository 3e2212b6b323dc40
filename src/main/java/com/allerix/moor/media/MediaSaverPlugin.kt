/*
 * Saves bytes from Dart as an image, or a file at a given path as a video, into the shared media
 * collections, and answers with the new item's content URI string. onAttachedToEngine keeps the
 * application context and binds this handler to the media_saver channel. onMethodCall checks the
 * arguments and answers INVALID_ARGUMENT at once when one is missing. Otherwise it hands save a
 * display name, a standard directory, a collection URI and a lambda that writes the content. save
 * inserts the row, streams the content in, clears the pending flag and replies with the URI or
 * SAVE_FAILED.
 */
package com.allerix.moor.media

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.allerix.moor.R
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.io.OutputStream

/**
 * 保存图片和视频到系统相册
 * Answers the saved item's content URI string.
 */
class MediaSaverPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Both fields are set in onAttachedToEngine, and every later call reads them.
     */
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.allerix.moor/media_saver")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "saveImage" -> {
                // Both arguments must be present. An empty byte array still passes and saves an
                // empty item.
                val bytes = call.argument<ByteArray>("bytes")
                val name = call.argument<String>("name")
                if (bytes == null || name == null) {
                    result.error("INVALID_ARGUMENT", "bytes and name are required", null)
                    return
                }
                save(result, name, Environment.DIRECTORY_PICTURES, MediaStore.Images.Media.EXTERNAL_CONTENT_URI) {
                    it.write(bytes)
                }
            }
            "saveVideo" -> {
                val path = call.argument<String>("path")
                if (path == null) {
                    result.error("INVALID_ARGUMENT", "path is required", null)
                    return
                }
                // The display name is the file's last path segment, so /cache/clip.mp4 is saved as
                // clip.mp4.
                val file = File(path)
                // The file is opened only inside the IO coroutine. A missing file therefore
                // becomes a SAVE_FAILED reply rather than an exception thrown here.
                save(result, file.name, Environment.DIRECTORY_MOVIES, MediaStore.Video.Media.EXTERNAL_CONTENT_URI) { out ->
                    file.inputStream().use { it.copyTo(out) }
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Writes off the main thread and answers on it. MediaStore takes the type from the name's
     * extension; from Q the item stays pending, hidden from other apps, until it is written.
     */
    private fun save(result: Result, name: String, directory: String, collection: Uri, write: (OutputStream) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            // runCatching turns any exception thrown in the block, including the IOExceptions
            // below, into a failed result, so a failed save still gets a reply.
            val answer = runCatching {
                val resolver = context.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // From Q the item goes into a subfolder named by the appName string, for
                        // example Pictures/Moor when that string is Moor.
                        put(MediaStore.MediaColumns.RELATIVE_PATH, "$directory/${context.getString(R.string.appName)}")
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                }
                // A null insert and a null output stream both become IOExceptions, and their
                // messages become the SAVE_FAILED message.
                val uri = resolver.insert(collection, values) ?: throw IOException("MediaStore did not insert $name")
                (resolver.openOutputStream(uri) ?: throw IOException("Cannot write $uri")).use(write)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                }
                uri.toString()
            }
            // A Flutter Result is answered on the main thread, hence the switch back from IO.
            withContext(Dispatchers.Main) {
                answer.fold({ result.success(it) }, { result.error("SAVE_FAILED", it.message, null) })
            }
        }
    }
}
