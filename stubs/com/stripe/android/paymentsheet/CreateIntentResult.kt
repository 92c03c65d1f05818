// Stand-in for Stripe Android's CreateIntentResult (stripe-android, not served here).
package com.stripe.android.paymentsheet

sealed interface CreateIntentResult {
    class Success(val clientSecret: String) : CreateIntentResult

    class Failure(val cause: Exception, val displayMessage: String? = null) : CreateIntentResult
}
