/*
 * Extension functions on SubscriptionIab that pass a Stripe setup intent on for processing and set
 * the currency code from the user's country.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.model.Country
import com.stripe.android.model.SetupIntent

suspend fun SubscriptionIab.handleSetupIntent(setupIntent: SetupIntent?, productId: String) {
    processSetupIntent(setupIntent, productId)
}

suspend fun SubscriptionIab.updateCurrencyCode() {
    val activity = this as? Activity
    // The country comes from the user's setting, then the SIM (only when the receiver is an
    // Activity), then the device locale.
    val countryCode = userCountryCode()
        ?: activity?.simCountryCode()
        ?: deviceLocale.country

    // If the country list is null or no entry matches, the currency falls back to "USD".
    currencyCode = Country.getCountries()?.find { it.countryCode == countryCode }?.currencyCode
        ?: "USD"
}
