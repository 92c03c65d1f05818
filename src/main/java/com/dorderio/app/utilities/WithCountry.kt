package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Country

/**
 * Runs [action] with the country of the code [countryCode], from the country list (loaded first if
 * needed); nothing happens for a code that is not on the list.
 */
fun Context.withCountry(countryCode: String, action: (Country) -> Unit) {
    val countries = Country.getCountries() ?: Country.loadCountries(this)
    countries?.firstOrNull { it.countryCode.equals(countryCode, ignoreCase = true) }?.let(action)
}
