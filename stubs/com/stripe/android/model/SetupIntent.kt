// Stand-in for Stripe Android's SetupIntent model (stripe-android, not served here): the fields the app reads and sends on to its server.
package com.stripe.android.model

data class SetupIntent(
    val id: String?,
    val clientSecret: String?,
    val created: Long = 0L,
    val countryCode: String? = null,
    val description: String? = null,
    val isLiveMode: Boolean = false,
    val paymentMethodId: String? = null,
    val paymentMethodTypes: List<String> = emptyList(),
    val status: StripeIntent.Status? = null,
    val usage: StripeIntent.Usage? = null,
    val cancellationReason: CancellationReason? = null,
    val lastSetupError: Error? = null,
    val nextActionType: StripeIntent.NextActionType? = null,
) : StripeIntent {

    enum class CancellationReason {
        Duplicate,
        RequestedByCustomer,
        Abandoned,
    }

    data class Error(val code: String?, val message: String? = null)
}
