package com.dorderio.app.jobs

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.dorderio.app.activity.SetupBrandKitActivity
import com.dorderio.businesscards.R
import org.junit.After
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

    @After fun tearDown() = TestBackend.stop()

    @Test
    fun subscribingOpensTheBrandKitSetup() {
        // A user who has signed up buys the yearly plan on the upgrade screen, and the store completes the purchase.
        TestBackend.start()
        SignedInUser.signUp(email = "jobs-brand-kit-setup@example.com")
        val app = RuntimeEnvironment.getApplication()
        val upgrade = TestPlayStore.buyYearlyPlan()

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
