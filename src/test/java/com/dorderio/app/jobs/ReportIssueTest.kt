package com.dorderio.app.jobs

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.dorderio.app.RedirectActivity
import com.dorderio.app.network.DownloadMonitorService
import com.dorderio.app.network.showFailure
import com.dorderio.app.utilities.SupportContact
import com.dorderio.businesscards.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A failed download's "Contact" action opens a support mail about the failure. */
@RunWith(RobolectricTestRunner::class)
class ReportIssueTest {
    @After
    fun tearDown() = TestBackend.stop()

    @Test
    fun theContactActionOfAFailedDownloadMailsSupportAboutIt() {
        val app = RuntimeEnvironment.getApplication()
        TestBackend.start()
        SignedInUser.signUp("jobs-report@example.com")

        // The download monitor reports a download stopped for lack of storage, as it does for such a failure
        // (Robolectric's download manager gives no failure reason, so the monitor's report is made here).
        val monitor = Robolectric.buildService(DownloadMonitorService::class.java).create().get()
        monitor.showFailure(7L, "No space left", true, "ERROR_INSUFFICIENT_SPACE")
        settle(15)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.single { shadowOf(it).contentText == "No space left" }
        val contact = notification.actions.single { it.title.toString() == app.getString(R.string.contact_s, SupportContact.contactName()) }

        // Its "Contact" action opens the redirect, which hands the user to a support mail naming the failure.
        val redirect = Robolectric.buildActivity(RedirectActivity::class.java, shadowOf(contact.actionIntent).savedIntent).setup().get()
        val mail = shadowOf(redirect).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(SupportContact.email, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals(app.getString(R.string.contact_us) + " - download_error_insufficient_space", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(redirect.isFinishing)
    }
}
