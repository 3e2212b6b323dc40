// The start: Robolectric does Android's part and starts the app from its manifest; then this
// example does Dart's part, calls one method on one of the app's channels and prints the reply.
// Run it with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.allerix.moor.example

import android.app.Activity
import android.content.ContentProvider
import android.content.pm.PackageManager
import io.flutter.embedding.android.FlutterActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Robolectric has made the manifest's application, MoorApplication. Android then starts the
        // manifest's content providers (WorkManager's start among them), then the launcher activity.
        val app = RuntimeEnvironment.getApplication()
        for (provider in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(provider.name) as Class<ContentProvider>, provider.authority)
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()

        // Dart's part.
        val dart = (activity as FlutterActivity).flutterEngine!!.dartExecutor.binaryMessenger
        val reply = dart.callFromDart("dexterx.dev/flutter_local_notifications_example", "drawableToUri", "mind_widget_01")
        println("${activity.javaClass.name} started; drawableToUri(\"mind_widget_01\") -> $reply")
    }
}
