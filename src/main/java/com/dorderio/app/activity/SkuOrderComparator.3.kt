package com.dorderio.app.activity

import com.android.billingclient.api.SkuDetails

// Orders SKU details by the position of their product id in skuOrder.
class SkuOrderComparator(private val skuOrder: List<String>) : Comparator<SkuDetails> {
    /**
     * Ids missing from skuOrder get index -1, so they sort first.
     */
    override fun compare(first: SkuDetails, second: SkuDetails): Int = skuOrder.indexOf(first.n()).compareTo(skuOrder.indexOf(second.n()))
}
