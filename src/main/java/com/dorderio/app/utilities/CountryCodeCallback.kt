/*
 * Turns a code string into a Country, using toCountryCode and getDisplayName, for the callback.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Country
import com.dorderio.core.util.toCountryCode

fun countryCodeCallback(callback: (country: Country) -> Unit, code: String) =
    callback(
        Country(
            toCountryCode(code),
            Country.getDisplayName(code)
        )
    )
