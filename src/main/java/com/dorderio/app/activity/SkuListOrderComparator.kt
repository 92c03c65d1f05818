package com.dorderio.app.activity

import com.android.billingclient.api.SkuDetails

/**
 * Orders the collection based on the index of each item in the underlying list
 */
class SkuListOrderComparator<T>(private val list: List<String>) : Comparator<T> {
    /**
     * Items absent from list get index -1 and sort before listed ones.
     */
    override fun compare(a: T, b: T) = compareValues(
        list.indexOf((a as SkuDetails).sku),
        list.indexOf((b as SkuDetails).sku)
    )
}
