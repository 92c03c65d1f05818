package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

internal suspend inline fun SubscriptionIab.setPricesAndNotify(
    updateCurrencyCode: Boolean,
    fetchPrices: Boolean,
    plan: String,
    andDo: (() -> Unit)?
) {
    if (updateCurrencyCode) {
        refreshSubscriptionState()
    }

    if (fetchPrices) {
        Dorderio.paymentRepository.fetchPrices(plan)
    }

    setPricesDefault()
    andDo?.invoke()
}
