/*
 * Calls the callback with the given Country unchanged; nothing is converted.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Country

fun countryCallback(callback: (country: Country) -> Unit, country: Country) =
    callback(country)
