// Stand-in for Stripe Android's CreateIntentCallback (stripe-android, not served here).
package com.stripe.android.paymentsheet

import com.stripe.android.model.PaymentMethod

interface CreateIntentCallback {
    suspend fun onCreateIntent(paymentMethod: PaymentMethod, shouldSavePaymentMethod: Boolean): CreateIntentResult
}
