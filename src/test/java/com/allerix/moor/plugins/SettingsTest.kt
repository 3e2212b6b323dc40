/*
 * Drives the notification_settings and exact_alarm_settings channels from Dart and reads the
 * effects back from Robolectric's shadows. It covers the notification and exact-alarm switches and
 * the settings intents started from the application. It also covers the keep-alive service's
 * start, its notification and its stop.
 */
package com.allerix.moor.plugins

import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import com.allerix.moor.NotificationKeepAliveService
import com.allerix.moor.dart
import com.allerix.moor.startApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Jobs 13 and 14: notification and exact-alarm settings, and the keep-alive service. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun notificationStateSettingsAndKeepAlive() {
        val dart = startApp().dart
        val channel = "com.allerix.moor/notification_settings"
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The shadow's switch is flipped both ways, so the answer is seen to follow it rather than
        // a fixed value.
        notifications.setNotificationsEnabled(false)
        assertEquals(false, dart.callFromDart(channel, "areNotificationsEnabled").value)
        notifications.setNotificationsEnabled(true)
        assertEquals(true, dart.callFromDart(channel, "areNotificationsEnabled").value)

        dart.callFromDart(channel, "openNotificationSettings")
        // The plugin starts the activity from the application context, so it is read from the
        // application's shadow.
        val screen = shadowOf(app).nextStartedActivity
        // This action appears only when the runtime SDK is O or newer. Below O the app details
        // screen would be started instead.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, screen.action)
        assertEquals("com.allerix.moor", screen.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        dart.callFromDart(channel, "startKeepAliveService")
        // Robolectric only records the start, so the test builds and creates the service from the
        // recorded intent.
        val service = Robolectric.buildService(NotificationKeepAliveService::class.java, shadowOf(app).nextStartedService).create()
        // Creating the service posts exactly one notification.
        assertEquals(1, notifications.allNotifications.size)
        dart.callFromDart(channel, "stopKeepAliveService")
        // Stopping is likewise only recorded, so destroy is called by hand to check that the
        // notification is removed.
        assertEquals(NotificationKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun exactAlarmStateAndSettings() {
        val dart = startApp().dart
        val channel = "com.allerix.moor/exact_alarm_settings"
        // The state is set before each call because the channel reads it anew on every call.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals(false, dart.callFromDart(channel, "canScheduleExactAlarms").value)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertEquals(true, dart.callFromDart(channel, "canScheduleExactAlarms").value)

        dart.callFromDart(channel, "openExactAlarmSettings")
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, screen.action)
        // The data URI names this app's package, com.allerix.moor.
        assertEquals("package:com.allerix.moor", screen.dataString)
    }
}
