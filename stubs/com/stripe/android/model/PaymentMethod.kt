// Stand-in for Stripe Android's PaymentMethod model (stripe-android, not served here).
package com.stripe.android.model

data class PaymentMethod(val id: String?)
