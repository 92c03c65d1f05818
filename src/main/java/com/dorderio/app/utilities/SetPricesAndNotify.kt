/*
 * Optionally updates the currency code and fetches pricing for the plan, then always refreshes
 * prices before running the optional callback.
 */
package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

internal suspend inline fun SubscriptionIab.setPricesAndNotify(
    updateCurrencyCode: Boolean,
    fetchPrices: Boolean,
    plan: String,
    noinline andDo: (() -> Unit)?
) {
    if (updateCurrencyCode) {
        updateCurrencyCode()
    }

    if (fetchPrices) {
        Dorderio.paymentRepository.fetchSubscriptionPricing(plan)
    }

    refreshPrices()
    andDo?.invoke()
}
