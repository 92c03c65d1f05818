package com.dorderio.app.jobs

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.dorderio.app.AppConfig
import com.dorderio.app.activity.AvailableCreditActivity
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.utilities.userPreferences
import com.dorderio.businesscards.R
import com.dorderio.core.base.getDefault
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CreditsTest {
    @Test
    fun availableCreditLeadsToCreditPacks() {
        // The config switches credit sales on; the account refresh stored a balance of 3 credits.
        getDefault().edit().putBoolean("prefsKeyEnableCredits", true).commit()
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
