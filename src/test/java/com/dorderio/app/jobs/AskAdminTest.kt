package com.dorderio.app.jobs

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dorderio.app.activity.UpgradeBusinessAsMemberActivity
import com.dorderio.app.fragments.tour.SuccessDialog
import com.dorderio.app.utilities.showUpgrade
import com.dorderio.businesscards.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.BackendServer

/** Job: a member of a workspace that does not let members buy plans is sent to ask the workspace's admin, and asks. */
@RunWith(RobolectricTestRunner::class)
class AskAdminTest {
    @After fun tearDown() = TestBackend.stop()

    private fun settle(until: () -> Boolean = { false }) {
        for (i in 0 until 60) { shadowOf(Looper.getMainLooper()).idle(); if (until()) return; Thread.sleep(100) }
    }

    @Test
    fun aMemberAsksTheAdminToUpgrade() {
        TestBackend.start()
        // Test setup: Olga's workspace (no upselling among its features), which Ana joins on Olga's invitation.
        TestBackend.account(email = "olga@example.com", name = "Olga Diaz")
        val workspace = TestBackend.call("POST", "brand/companies", JSONObject().put("name", "Ana's Bakery")).getLong("id")
        val invitation = TestBackend.call("POST", "brand/companies/$workspace/memberships", JSONObject().put("email", "ana@example.com"))
            .getJSONArray("data").getJSONObject(0).getLong("id")
        val ana = SignedInUser.account("ana@example.com", firstName = "Ana").getString("token")
        SignedInUser.call("PUT", "brand/companies/$workspace/memberships/$invitation", JSONObject().put("status", 1), ana)
        startAppServices()
        // Ana logs in on this device, into the workspace.
        logInFromTheLandingScreen("ana@example.com", "secret-pass-1")

        // An upgrade asked for on a screen of the app (here the plans for scheduling a post): the member is shown the
        // company's alert instead of the plans.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.showUpgrade("Schedule post")
        settle()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(alert.isShowing)
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()

        // Its button opens the screen that asks the admin.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(UpgradeBusinessAsMemberActivity::class.java.name, next?.component?.className)
        val member = Robolectric.buildActivity(UpgradeBusinessAsMemberActivity::class.java, next).setup().get()
        settle()
        val ask = member.findViewById<Button>(R.id.bAskAdmin)
        assertEquals(member.getString(R.string.ask_admin), ask.text.toString())
        ask.performClick()

        // The request reaches the server, which mails the admin, and the member is told it was sent.
        fun success() = member.supportFragmentManager.fragments.filterIsInstance<SuccessDialog>().firstOrNull()
        settle { success()?.view != null }
        assertEquals(listOf("Ana asks you to upgrade Ana's Bakery."), BackendServer.mailsTo("olga@example.com"))
        assertEquals(member.getString(R.string.your_request_to_the_admin_etc_sent_successfully),
            success()!!.requireView().findViewById<TextView>(R.id.tvSubtitle).text.toString())
    }
}
