package com.dorderio.app.jobs

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.dorderio.app.activity.NotificationRedirectActivity
import com.dorderio.app.network.FirebaseMessagingService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @Test
    fun pushMessageShowsANotificationThatOpensTheRedirect() {
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        // A push as Firebase delivers it to the messaging service: the notification part under "gcm.n.*",
        // the app's own data beside it.
        val push = Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("google.message_id", "0:1712").putExtra("gcm.n.e", "1")
            .putExtra("gcm.n.title", "Your workspace is ready").putExtra("gcm.n.body", "Tap to see your designs")
            .putExtra("company_id", "7")
        Robolectric.buildService(FirebaseMessagingService::class.java, push).create().startCommand(0, 1)
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (manager.allNotifications.isNotEmpty()) break
            Thread.sleep(100)
        }

        // With the app in the background, the message shows as a system notification with its title and text.
        val notification = manager.allNotifications.single()
        assertEquals("Your workspace is ready", shadowOf(notification).contentTitle)
        assertEquals("Tap to see your designs", shadowOf(notification).contentText)

        // Tapping it opens the notification redirect with the message's data.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(NotificationRedirectActivity::class.java.name, tap.component?.className)
        assertEquals("7", JSONObject(tap.getStringExtra("DATA")!!).getString("company_id"))

        // The next push, once the app's channels exist, starts the service anew (as Android does after it stopped) and shows too.
        val next = Intent(push).putExtra("google.message_id", "0:1713").putExtra("gcm.n.title", "Your card was viewed")
        Robolectric.buildService(FirebaseMessagingService::class.java, next).create().startCommand(0, 2)
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (manager.allNotifications.size > 1) break
            Thread.sleep(100)
        }
        assertEquals(setOf("Your workspace is ready", "Your card was viewed"), manager.allNotifications.map { shadowOf(it).contentTitle }.toSet())
    }
}
