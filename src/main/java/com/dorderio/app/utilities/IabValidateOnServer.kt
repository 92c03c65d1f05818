package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.network.ApiResult

/** Validates the [purchase] on the server and passes the result to [callback]. */
internal suspend fun Iab.validateOnServerCallback(purchase: Purchase, productDetails: SkuDetails, isSubscription: Boolean, callback: (ApiResult<Any?>?) -> Unit) {
    // A null result counts as not 409, so it is passed to the callback; subscriptions pass every
    // result, including 409.
    validateOnServer(purchase, productDetails, isSubscription).let {
        // A 409 for a one-time purchase is not passed on
        if (isSubscription || it?.status != 409)
            callback(it)
    }
}
