package com.dorderio.app.jobs

import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.defaultPrefs
import com.dorderio.app.utilities.isUserSignedIn
import com.dorderio.app.utilities.refreshUserIf
import com.dorderio.app.utilities.showUpgrade
import com.dorderio.app.utilities.upgradeIntent
import com.dorderio.app.utilities.userToken
import com.dorderio.businesscards.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The Pro plans the test Play Store sells: the title and price (micros of USD) of each plan's SKU. */
val proPlans: (String) -> Pair<String, Long>? = { sku ->
    when {
        ".pro.weekly." in sku -> "Pro weekly" to 3_490_000L
        ".pro.monthly." in sku -> "Pro monthly" to 9_990_000L
        ".pro.yearly." in sku -> "Pro yearly" to 59_990_000L
        else -> null
    }
}

@RunWith(RobolectricTestRunner::class)
class UpgradeTest {
    @After fun tearDown() = TestBackend.stop()

    @Test
    fun upgradeShowsThePlansWithStorePrices() {
        // The store sells the Pro plans; the user has no subscription.
        TestPlayStore.install(proPlans)

        // A feature limited to Pro opens the upgrade screen with its reason.
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(UpgradeActivity::class.java, app.upgradeIntent("Upgrade")).setup().get()
        // Billing connects and loads the plans' store details on its own threads.
        repeat(30) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }

        // The screen stays open, unpaid, and shows the plans at the store's prices.
        val texts = mutableListOf<String>()
        fun collect(view: View) {
            if (view is TextView && view.visibility == View.VISIBLE) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(activity.window.decorView)
        assertFalse(activity.isFinishing)
        assertTrue(texts.toString(), texts.any { "59.99" in it })
        // "Continue to pricing" scrolls the plans onto the screen.
        activity.clickText("Continue to pricing")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val yearly = activity.findViewById<View>(R.id.bUpgradeAnnually)
        assertTrue(yearly.height > 0 && yearly.getGlobalVisibleRect(Rect()))

        // The referral sheet it opens for an unlock (its request id this screen) reports the app shared: the screen closes.
        BusEvent("cmdNotifySharedLove", activity.hashCode()).send()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aDownloadThatNeedsProOffersToUnlockItInTheOtherApp() {
        TestBackend.start()
        SignedInUser.signUp()
        // The pricing config offers no trial, stored as the config fetch stores it, so the screen shows the plans, not the trial prompt.
        defaultPrefs().edit().putInt("annualFreeTrial", 0).commit()
        // An export in a format that needs Pro opens the upgrade screen as Download does, naming the export to unlock.
        val caller = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        caller.showUpgrade("Download PNG", unlockId = "42", featureTitle = "PNG")
        val activity = Robolectric.buildActivity(UpgradeActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()

        // Besides the plans, the screen offers the free unlock through the other app.
        assertTrue(activity.findViewById<View>(R.id.llUnlock).isShown)
        assertEquals("PNG - Free", activity.findViewById<TextView>(R.id.tvUnlockTitle).text.toString())
        assertTrue(activity.findViewById<View>(R.id.bDownload).isShown)
    }

    /** A validated purchase reloads the account; a purchase that is applied by then keeps the buyer signed in. */
    @Test
    fun anAppliedPurchaseKeepsTheBuyerSignedIn() {
        TestBackend.start()
        SignedInUser.signUp()
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // The test's purchase: not applied when the reload starts, applied once the details are back.
        var checks = 0
        var applied = false
        activity.refreshUserIf({ checks++ > 0 }) { applied = true }
        for (i in 0 until 60) { shadowOf(Looper.getMainLooper()).idle(); if (applied) break; Thread.sleep(100) }
        assertTrue(applied)
        assertTrue(isUserSignedIn && userToken.isNotEmpty())
    }
}
