package com.allerix.moor

import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.DartReply
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the launcher activity as Android does (Robolectric made MoorApplication already). */
fun startApp(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

/** The Dart side of the activity's engine. */
val MainActivity.dart: BinaryMessenger get() = flutterEngine!!.dartExecutor.binaryMessenger

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Waits, running the main thread's work, for what the app does on other threads. */
fun awaitMain(done: () -> Boolean) {
    repeat(1000) {
        idleMain()
        if (done()) return
        Thread.sleep(10)
    }
    error("timed out")
}

fun DartReply.await(): DartReply = apply { awaitMain { answered } }
