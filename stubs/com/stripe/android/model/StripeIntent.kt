// Stand-in for Stripe Android's StripeIntent model types (stripe-android, not served here): the API codes of intent status, usage and next action.
package com.stripe.android.model

interface StripeIntent {
    enum class Status(val code: String) {
        Canceled("canceled"),
        Processing("processing"),
        RequiresAction("requires_action"),
        RequiresConfirmation("requires_confirmation"),
        RequiresPaymentMethod("requires_payment_method"),
        Succeeded("succeeded"),
        RequiresCapture("requires_capture"),
    }

    enum class Usage(val code: String) {
        OnSession("on_session"),
        OffSession("off_session"),
        OneTime("one_time"),
    }

    enum class NextActionType(val code: String) {
        RedirectToUrl("redirect_to_url"),
        UseStripeSdk("use_stripe_sdk"),
        VerifyWithMicrodeposits("verify_with_microdeposits"),
    }
}
