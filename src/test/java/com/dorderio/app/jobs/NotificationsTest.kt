package com.dorderio.app.jobs

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.activity.NotificationRedirectActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private fun idleUntil(done: () -> Boolean) {
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(100) }
    }

    @Test
    fun tappedPushIsHandledAndReopenAsksToSignIn() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // A tapped push about workspace content being created (step 2 of 4 for company 7), passed in
        // the "DATA" extra as the messaging service builds it: it is handled and the screen closes.
        val data = JSONObject().put("company_id", 7).put("step", 2).put("progress", 2).put("total", 4)
        val push = Intent(app, NotificationRedirectActivity::class.java).putExtra("DATA", data.toString())
        val redirectScreen = Robolectric.buildActivity(NotificationRedirectActivity::class.java, push).setup()
        assertTrue(redirectScreen.get().isFinishing)
        // The system then destroys the finished screen, so no app screen is left open.
        redirectScreen.destroy()

        // Its handling posts the creation progress notification for that company.
        idleUntil { shadowOf(manager).getNotification(7) != null }
        val progress = shadowOf(manager).getNotification(7)
        assertNotNull(progress)
        assertEquals(62, shadowOf(progress).progress * 100 / shadowOf(progress).max)

        // The "free version" notification reopens the app; a signed-out user is asked to sign in first.
        val reopen = Intent(app, AppReopenActivity::class.java).putExtra(AppReopenActivity.REDIRECT_TO_FREE_VERSION_EXTRA, true)
        val activity = Robolectric.buildActivity(AppReopenActivity::class.java, reopen).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LandingActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("REDIRECT_FROM_GUEST_MODE", false))
    }

    @Test
    fun theInboxListsTheUsersNotificationsAndMarksThemSeen() {
        TestBackend.start()
        try {
            // Test setup: Ben has an account; Ana invites him to her team, which the server tells him of.
            TestBackend.call("POST", "api/signup", JSONObject().put("email", "ben@example.com").put("password", "secret123").put("first_name", "Ben"))
            TestBackend.signedInUser(email = "ana@example.com", name = "Ana Lopez")
            TestBackend.call("POST", "team/memberships", JSONObject().put("email", "ben@example.com"))
            TestBackend.signedInUser(email = "ben@example.com", name = "Ben")

            // Ben's inbox (the main screen's notifications menu opens it) lists the invitation, which is then marked seen.
            val inbox = Robolectric.buildActivity(com.dorderio.app.activity.main.NotificationsActivity::class.java).setup().get()
            settle()
            assertEquals(listOf("Ana Lopez"), inbox.items.map { it.username })
            val seen = TestBackend.call("GET", "inkive/checknotifications").getJSONArray("notifications").getJSONObject(0)
            assertTrue(seen.getBoolean("viewed_by_user"))
        } finally {
            TestBackend.stop()
        }
    }
}
