package com.dorderio.app.activity

import com.android.billingclient.api.SkuDetails

// Orders SKU details by the position of their product id in skuOrder.
class SkuOrderComparatorAlt(private val skuOrder: List<String>) : Comparator<SkuDetails> {
    /**
     * Unlisted ids rank -1 and precede listed ones; duplicates use first position.
     */
    override fun compare(first: SkuDetails, second: SkuDetails): Int = skuOrder.indexOf(first.sku).compareTo(skuOrder.indexOf(second.sku))
}
