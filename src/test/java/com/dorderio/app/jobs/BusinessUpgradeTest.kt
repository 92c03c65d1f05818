package com.dorderio.app.jobs

import android.os.Looper
import com.dorderio.app.activity.UpgradeBusinessActivity
import com.dorderio.app.utilities.upgradeIntent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BusinessUpgradeTest {
    @Test
    fun businessUpgradeShowsTheBusinessPlansWithStorePrices() {
        // The store sells the Pro and the business plans; the user has no subscription.
        TestPlayStore.install { sku ->
            when {
                ".business.monthly." in sku -> "Business monthly" to 24_990_000L
                ".business.yearly." in sku -> "Business yearly" to 239_990_000L
                else -> proPlans(sku)
            }
        }

        // A business feature opens the business plans with its reason.
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(UpgradeBusinessActivity::class.java, app.upgradeIntent("Team", business = true)).setup().get()
        // Billing connects and loads the plans' store details on its own threads.
        repeat(30) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }

        // The screen stays open, unpaid, and shows both business plans at the store's prices.
        val texts = activity.visibleTexts()
        assertFalse(activity.isFinishing)
        assertTrue(texts.toString(), texts.any { "24.99" in it })
        assertTrue(texts.toString(), texts.any { "239.99" in it })
    }
}
