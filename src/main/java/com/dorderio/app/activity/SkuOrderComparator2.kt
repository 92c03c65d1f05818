/*
 * Orders SKU details by each SKU's position in the given list, so with list [a, b] a sorts before
 * b; SKUs missing from the list get index -1 and sort first.
 */
package com.dorderio.app.activity

import com.android.billingclient.api.SkuDetails
import java.util.Comparator

class SkuOrderComparator2(val list: List<String>) : Comparator<SkuDetails> {
    override fun compare(left: SkuDetails, right: SkuDetails) =
        list.indexOf(left.sku).compareTo(list.indexOf(right.sku))
}
