package com.dorderio.app.activity

import com.android.billingclient.api.SkuDetails

/**
 * Indices come from the skus list; an entry missing from it gets -1 and so sorts before every
 * listed one.
 */
class SkuOrderComparator(private val skus: List<String>) : Comparator<SkuDetails> {
    override fun compare(o1: SkuDetails, o2: SkuDetails) =
        compareValues(skus.indexOf(o1.n()), skus.indexOf(o2.n()))
}
