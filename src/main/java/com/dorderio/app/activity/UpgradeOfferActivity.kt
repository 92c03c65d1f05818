package com.dorderio.app.activity

import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.dorderio.app.Constants
import com.dorderio.app.model.LimitedOffer

/**
 * The upgrade screen opened for a limited offer ("OFFER", see [LimitedOffer.buildIntent]): it
 * offers the discounted offer product line, which [UpgradeActivity] shows as its special offer.
 * Purchases still go through the store, so nothing is unlocked without a paid purchase.
 */
class UpgradeOfferActivity : UpgradeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        if (!intent.hasExtra("PRODUCT_LINE"))
            intent.putExtra("PRODUCT_LINE", Constants.PRODUCT_LINE_OFFER)

        super.onCreate(savedInstanceState)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(android.R.id.content), ::applyInsets)
    }

    companion object {
        /** Keeps the offer clear of the navigation bar. */
        @JvmStatic
        fun applyInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            view.updatePadding(bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom)
            return insets
        }
    }
}
