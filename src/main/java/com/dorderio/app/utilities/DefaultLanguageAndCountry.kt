/*
 * Passes the stored language and country codes to the callback; countryCode must be non-null by
 * then.
 */
package com.dorderio.app.utilities

import kotlinx.coroutines.CoroutineScope

internal class DefaultLanguageAndCountry(val callback: (String, String) -> Unit, val languageCode: String, val countryCode: String?) {

    suspend operator fun invoke(scope: CoroutineScope) {
        callback(languageCode, countryCode!!)
    }
}
