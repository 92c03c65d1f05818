package com.dorderio.app.jobs

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.activity.NotificationRedirectActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.NotificationsActivity
import com.dorderio.businesscards.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.server.BackendServer
import java.net.HttpURLConnection
import java.net.URL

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
    fun theBellCountsTheUnreadNotificationsAndOpensTheInbox() {
        startAppServices()
        TestBackend.start()
        try {
            // The app started from the launcher takes Ben to the main screen, whose bell, inside the window, counts the two.
            val mainScreen = benInvitedByAnaAndCarlOnTheMainScreen()
            val main = mainScreen.get()
            val badge = main.findViewById<TextView>(R.id.badgeView)
            val bell = badge.parent as View
            assertTrue("bell ${bell.width}x${bell.height}", main.canReach(bell))
            assertTrue("badge \"${badge.text}\"", badge.isShown && badge.text.toString() == "2" && main.canReach(badge))

            // A tap on the bell opens the inbox, which lists both and marks them seen; back on the main screen the count is gone.
            bell.performClick()
            val opened = shadowOf(main).nextStartedActivity
            assertEquals(NotificationsActivity::class.java.name, opened.component?.className)
            mainScreen.pause()
            val inbox = Robolectric.buildActivity(NotificationsActivity::class.java, opened).setup()
            settle()
            assertEquals(listOf("Carl", "Ana"), inbox.get().items.map { it.username })
            inbox.pause().stop()
            mainScreen.resume()
            settle()
            assertFalse(badge.isShown)
            val served = JSONObject(SignedInUser.call("GET", "inkive/checknotifications")).getJSONArray("notifications")
            assertTrue((0 until served.length()).all { served.getJSONObject(it).getBoolean("viewed_by_user") })
        } finally {
            TestBackend.stop()
        }
    }

    @Test
    fun theBellTappedAgainAfterANewNotificationListsThemAll() {
        startAppServices()
        TestBackend.start()
        try {
            // From the launcher Ben taps the bell and sees the inbox, then goes back while Dan invites him too.
            val mainScreen = benInvitedByAnaAndCarlOnTheMainScreen()
            val main = mainScreen.get()
            (main.findViewById<View>(R.id.badgeView).parent as View).performClick()
            mainScreen.pause()
            Robolectric.buildActivity(NotificationsActivity::class.java, shadowOf(main).nextStartedActivity).setup().also { settle() }.pause().stop()
            invitesBen("Dan")
            mainScreen.resume()
            settle()

            // The bell counts the new one; tapped again, the inbox shows all three in rows inside the window.
            val badge = main.findViewById<TextView>(R.id.badgeView)
            assertTrue("badge \"${badge.text}\"", badge.isShown && badge.text.toString() == "1" && main.canReach(badge))
            (badge.parent as View).performClick()
            mainScreen.pause()
            val inbox = Robolectric.buildActivity(NotificationsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            settle()
            val rows = inbox.recyclerView.let { list -> (0 until list.childCount).map { list.getChildAt(it) } }.filter { inbox.canReach(it) }
            assertEquals(setOf("Ana", "Carl", "Dan"), rows.map { it.findViewById<TextView>(R.id.tvText).text.toString().substringBefore(' ') }.toSet())
        } finally {
            TestBackend.stop()
        }
    }

    /** Test setup: Ben signs up and Ana and Carl invite him to their teams; then the app, started from the launcher, shows him the main screen. */
    private fun benInvitedByAnaAndCarlOnTheMainScreen(): ActivityController<MainActivity> {
        SignedInUser.signUp(email = "ben@example.com", firstName = "Ben")
        for (name in listOf("Ana", "Carl")) invitesBen(name)
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().also { settle(40) }
    }

    /** Test setup: [name] signs up and invites Ben to their team, which the server tells him of. */
    private fun invitesBen(name: String) {
        val token = SignedInUser.account("${name.lowercase()}@example.com", firstName = name).getString("token")
        val invite = URL(BackendServer.baseUrl() + "team/memberships").openConnection() as HttpURLConnection
        invite.requestMethod = "POST"
        invite.doOutput = true
        invite.setRequestProperty("Authorization", "Bearer $token")
        invite.setRequestProperty("Content-Type", "application/json")
        invite.outputStream.use { it.write(JSONObject().put("email", "ben@example.com").toString().toByteArray()) }
        assertEquals(201, invite.responseCode)
    }
}
