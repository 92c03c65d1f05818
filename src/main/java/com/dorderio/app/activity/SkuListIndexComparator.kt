/*
 * Orders SkuDetails by where their sku sits in the given list; a sku missing from the list gets
 * index -1 and sorts first.
 */
package com.dorderio.app.activity

import com.android.billingclient.api.SkuDetails

class SkuListIndexComparator<T>(private val list: List<String>) : Comparator<T> {
    /**
     * Both arguments are cast to SkuDetails, so any other type throws ClassCastException; for
     * example, indexes 2 and 0 compare as positive.
     */
    override fun compare(a: T, b: T) = compareValues(
        list.indexOf((a as SkuDetails).sku),
        list.indexOf((b as SkuDetails).sku)
    )
}
