package com.dorderio.app.jobs

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.ProxyBillingActivity
import com.dorderio.app.activity.SetupBrandKitActivity
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.utilities.upgradeIntent
import com.dorderio.businesscards.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrandKitSetupTest {
    private fun settle() = repeat(20) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun subscribingOpensTheBrandKitSetup() {
        // The store sells the Pro plans, and this test's user completes the purchase in the store.
        TestPlayStore.install(completesPurchase = true, proPlans)

        // A feature limited to Pro opens the upgrade screen; once the plans are loaded the user buys the yearly plan.
        val app = RuntimeEnvironment.getApplication()
        val upgrade = Robolectric.buildActivity(UpgradeActivity::class.java, app.upgradeIntent("Upgrade")).setup().get()
        settle()
        upgrade.findViewById<View>(R.id.bUpgradeAnnually).performClick()

        // Play Billing opens the store's purchase screen through its proxy activity; the purchase goes through there.
        val proxyIntent = shadowOf(app).nextStartedActivity
        assertEquals(ProxyBillingActivity::class.java.name, proxyIntent.component?.className)
        val proxy = Robolectric.buildActivity(ProxyBillingActivity::class.java, proxyIntent).setup().get()
        TestPlayStore.completePurchase(proxy)
        settle()

        // The brand kit is not set up yet: the upgrade screen closes and the brand kit setup opens on its welcome.
        assertTrue(upgrade.isFinishing)
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        val setupIntent: Intent? = started.firstOrNull { it.component?.className == SetupBrandKitActivity::class.java.name }
        assertNotNull(started.toString(), setupIntent)
        val setup = Robolectric.buildActivity(SetupBrandKitActivity::class.java, setupIntent).setup().get()
        settle()
        assertTrue(setup.findViewById<TextView>(R.id.tvTitle).text.startsWith("Welcome to premium"))
        assertEquals(app.getString(R.string.set_up_brand_kit), setup.nextButton.text.toString())

        // Setting it up moves on to the business category.
        setup.nextButton.performClick()
        settle()
        assertEquals(app.getString(R.string.next), setup.nextButton.text.toString())
    }
}
