package com.dorderio.app.jobs

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.AvailableCreditActivity
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.utilities.userPreferences
import com.dorderio.businesscards.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.BackendServer

@RunWith(RobolectricTestRunner::class)
class CreditsTest {
    @After
    fun tearDown() = TestBackend.stop()

    @Test
    fun availableCreditLeadsToCreditPacks() {
        // The server's config switches credit sales on, paid through Google Play, fetched as the app's start fetches
        // it; the account refresh stored a balance of 3 credits.
        TestBackend.start()
        BackendServer.creditsEnabled(true)
        BackendServer.paymentCautious(false)
        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) }
        userPreferences().edit().putInt(AppConfig.PREFS_KEY_CREDIT, 3).commit()

        // The drawer's "available credit" entry starts the screen without extras.
        val activity = Robolectric.buildActivity(AvailableCreditActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // The balance is shown, and it covers the one credit an action needs.
        assertTrue(activity.findViewById<TextView>(R.id.tvCredit).text.contains("3"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bCredit).visibility)

        // "Buy credit" opens the credit packs for more credit.
        activity.findViewById<View>(R.id.bBuyCredit).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(CreditPacksActivity::class.java.name, next?.component?.className)
        assertEquals("More credit", next?.getStringExtra("argReason"))
    }
}
