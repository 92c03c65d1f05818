/*
 * Shows one of two messages about removing a stock item's background, chosen by canBuyLicense.
 */
package com.dorderio.app.utilities

import androidx.fragment.app.Fragment
import com.dorderio.app.model.Licenseable
import com.dorderio.core.util.argumentOf

fun Fragment.showRemoveBackgroundFromStock(item: Licenseable) {
    if (canBuyLicense) {
        activity.showCreditsEtcMessage("Remove background from stock")
    } else {
        // The input message is cancelable, carries the item's license id as its argument and uses
        // this fragment as target.
        activity.showTextInputMessage("Remove background from stock", cancelable = true,
            pairs = argumentOf(item.licenseId), target = this)
    }
}
