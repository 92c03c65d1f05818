/*
 * Adapts the Play Billing purchase-update callback into one call to
 * BillingHelper.processOneOffPurchases. That call passes along every constructor value together
 * with the result and purchase list the billing client delivers. The Ref arguments are mutable
 * holders, so any value the helper writes to them is seen by anyone holding the same holder
 * objects.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.BillingResult
import kotlin.jvm.internal.Ref

class BillingPurchaseListener(
    private val productList: List<*>,
    private val purchasesRef: Ref.ObjectRef<*>,
    private val acknowledgedRef: Ref.BooleanRef,
    private val pendingSkus: Set<String>,
    private val consumedList: List<String>,
    private val restoredRef: Ref.BooleanRef,
    private val verifiedRef: Ref.BooleanRef,
    private val failedRef: Ref.BooleanRef,
    private val retriedRef: Ref.BooleanRef,
    private val processor: BillingHelper,
    private val attempt: Int,
    private val skuDetails: List<*>
) : PurchasesUpdatedListener {

    /**
     * The purchases list may be null and is forwarded as it is, so the helper decides how to
     * handle an empty or failed update.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
       BillingHelper.processOneOffPurchases(
            productList, purchasesRef, acknowledgedRef, pendingSkus, consumedList, restoredRef, verifiedRef, failedRef,
            retriedRef, processor, attempt, skuDetails, result, purchases
        )
    }
}
