/*
 * Adapts the billing library's SkuDetailsResponseListener to
 * BillingHelper.processSubscriptionSkuDetails: it holds every argument that processing needs and
 * forwards them together with the response. The Ref holders are shared mutable objects, so any
 * change the processing makes is visible to whoever created them.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.SkuDetailsResponseListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import kotlin.jvm.internal.Ref

class SubscriptionSkuDetailsCallback(
    val skus: List<Any?>,
    val result: Ref.ObjectRef<Any?>,
    val oneSkuFound: Ref.BooleanRef,
    val skuOftenBought: Ref.BooleanRef,
    val skuExpensive: Ref.BooleanRef,
    val skuWithInternetTelephony: Ref.BooleanRef,
    val skuOnlySubscribersCanBuy: Ref.BooleanRef,
    val listOfSkusAlsoOftenBoughtTogether: List<Any?>,
    val updater: BillingHelper,
    val requestCode: Int
) : SkuDetailsResponseListener {
    override fun onSkuDetailsResponse(
        response: BillingResult,
        detailsList: MutableList<SkuDetails>?
    ) {
        // Both response and a possibly null detailsList are passed on unchanged.
        BillingHelper.processSubscriptionSkuDetails(skus, result, oneSkuFound, skuOftenBought, skuExpensive, skuWithInternetTelephony, skuOnlySubscribersCanBuy,
            listOfSkusAlsoOftenBoughtTogether, updater, requestCode, response, detailsList)
    }
}
