// Stand-in for Stripe Android's ApiResultCallback (stripe-android, not served here).
package com.stripe.android

interface ApiResultCallback<in ResultType : Any> {
    fun onSuccess(result: ResultType)

    fun onError(e: Exception)
}
