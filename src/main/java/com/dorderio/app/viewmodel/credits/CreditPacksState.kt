/*
 * Immutable snapshot of the comparison product and the chosen credit pack with its price.
 */
package com.dorderio.app.viewmodel.credits

import com.android.billingclient.api.SkuDetails

data class CreditPacksState(
    val comparisonProduct: SkuDetails? = null,
    val selectedCreditPack: String? = null,
    val selectedCreditPackPrice: String? = null
)
