/*
 * A reusable function object mapping a Purchase to its SKU list.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase

private object PurchaseSkusGetter : (Purchase) -> ArrayList<String> {
    override fun invoke(p1: Purchase): ArrayList<String> =
        p1.skus
}
