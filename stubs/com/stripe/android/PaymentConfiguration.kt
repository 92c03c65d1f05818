// Stand-in for Stripe Android's PaymentConfiguration (stripe-android, not served here): keeps the publishable key the app initialises it with.
package com.stripe.android

import android.content.Context

class PaymentConfiguration(val publishableKey: String) {

    companion object {
        private const val PREFS = "PaymentConfiguration"
        private const val KEY_PUBLISHABLE_KEY = "key_publishable_key"

        @Volatile
        private var instance: PaymentConfiguration? = null

        @JvmStatic
        fun init(context: Context, publishableKey: String) {
            // Only a blank key is refused in this stub, whereas Stripe's own key check also
            // refuses a secret key (one starting with sk_) given in place of a publishable one.
            require(publishableKey.isNotBlank()) { "Invalid Publishable Key: You must use a valid Stripe API key to make a Stripe API request." }
            instance = PaymentConfiguration(publishableKey)
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PUBLISHABLE_KEY, publishableKey).apply()
        }

        @JvmStatic
        fun getInstance(context: Context): PaymentConfiguration =
            instance ?: context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PUBLISHABLE_KEY, null)
                ?.let { PaymentConfiguration(it).also { loaded -> instance = loaded } }
            ?: throw IllegalStateException("PaymentConfiguration was not initialized. Call PaymentConfiguration.init().")
    }
}
