package com.dorderio.app.jobs

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.tour.RateAppDialog
import com.dorderio.app.utilities.Referral
import com.dorderio.businesscards.R
import com.dorderio.core.util.withArgs
import com.dorderio.core.util.withId
import com.dorderio.core.util.withText
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 39: the drawer's "share app" sheet shares the invitation text, and its "rate" dialog sends a 5-star rating to the store. */
@RunWith(RobolectricTestRunner::class)
class ReferralTest {
    @Before
    fun setUp() {
        startAppServices()
        TestBackend.start()
    }

    @After
    fun tearDown() = TestBackend.stop()

    /** The drawer's "share app" item shows the referral sheet; its share button hands the invitation to a chooser; then back. */
    private fun shareFromTheDrawer(): MainActivity {
        val intent = DrawerItem.HOME.intent().setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val main = controller.get()
        idle()
        main.navigationView.menu.performIdentifierAction(DrawerItem.SHARE.itemId, 0)
        idle()
        val referral = main.allFragments().filterIsInstance<Referral>().single()
        assertTrue(referral.dialog!!.isShowing)
        referral.requireView().findViewById<View>(R.id.bShare).performClick()
        settle()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(main.getString(R.string.fluer_sharing_text)))
        controller.pause().stop().restart().start().resume()
        settle()
        return main
    }

    @Test
    fun shareAppSharesTheInvitationAndRatingFiveStarsOpensTheStore() {
        SignedInUser.signUp(email = "jobs-t39@example.com")
        // Back from the share target, the share is recorded on the server, which credits it as the config says.
        val main = shareFromTheDrawer()
        assertEquals(5, shadowOf(main).nextStartedActivity.getIntExtra("item", 0))
        assertEquals(5, JSONObject(SignedInUser.call("GET", "business/users/me")).getInt("credit"))

        // The drawer's "rate" item shows the rating dialog; five stars send the user to the app's store page.
        main.navigationView.menu.performIdentifierAction(DrawerItem.RATE.itemId, 0)
        idle()
        val rate = main.allFragments().filterIsInstance<RateAppDialog>().single()
        assertTrue(rate.dialog!!.isShowing)
        rate.requireView().findViewById<View>(R.id.b5).performClick()
        idle()
        assertEquals("market://details?id=${main.packageName}", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun aLockedPdfDownloadOffersTheOneTimeUnlockForASharing() {
        SignedInUser.signUp(email = "jobs-t39-unlock@example.com")
        val intent = DrawerItem.HOME.intent().setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()

        // Opened as My PDFs opens it for a locked download of an imported PDF: the reason, the file's id, the tool's title.
        main.showDialogScreen(DialogScreen.REFERRAL.create().withArgs("argReason" to "Download imported PDF")
            .withId(7L).withText("Compress PDF"))
        idle()
        val referral = main.allFragments().filterIsInstance<Referral>().single()
        assertTrue(referral.dialog!!.isShowing)
        val texts = listOf(R.id.tvBadge, R.id.tvSubtitle, R.id.tvUnlockDescription).map { referral.requireView().findViewById<TextView>(it).text.toString() }
        assertEquals(main.getString(R.string.download_for_free), texts[1])
        assertEquals(main.getString(R.string.download_for_free_just_this_once_q_etc), texts[2])
        assertFalse(referral.requireView().findViewById<View>(R.id.tvMoreCredit).isShown)
    }
}
