/*
 * Loads a model's monthly USD price and, if it is positive, makes that model the upsell choice and
 * refreshes credits and UI.
 */
package com.dorderio.app.utilities

import android.view.View
import com.dorderio.app.Dorderio
import com.dorderio.core.util.setViewVisibility

internal suspend fun LicensePayment.payWithModel(model: String) {
    Dorderio.paymentRepository.fetchSubscriptionPricing(model).let { map ->
        mainProgress?.setViewVisibility(View.GONE)

        if (map != null) {
            ((map["month"] as Map<String, Double>?)?.get("USD") ?: 0.0).let {
                upsellPrice = it
                if (it > 0) {
                    upsellModel = model
                    updateCredits()
                    refreshUi()
                } else {
                    activity?.showErrorToast()
                }
            }
        } else {
            activity?.showErrorToast()
        }
    }
}
