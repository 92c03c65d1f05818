package com.dorderio.app.utilities

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Country
import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the country with [code] from the bundled list off the main thread and hands it to
 * [onLoaded] on it; a code the list does not hold comes as a country named after the code.
 */
fun AppCompatActivity.loadCountry(code: String, onLoaded: (Country) -> Unit) {
    lifecycleScope.launch {
        val country = withContext(ioDispatcher) {
            Country.loadCountries(this@loadCountry)?.firstOrNull { it.code.equals(code, ignoreCase = true) }
        } ?: Country(code, Country.getDisplayName(code))
        onLoaded(country)
    }
}

/**
 * Reads the states of the country with [code] (state key to name) from the bundled list off the
 * main thread. [onLoaded] gets null for a country without states; when the list cannot be read,
 * only [onError] is called.
 */
fun AppCompatActivity.loadStates(code: String, onError: (Throwable) -> Unit, onLoaded: (Map<String, String>?) -> Unit) {
    lifecycleScope.launch {
        var error: Throwable? = null
        val states = withContext(ioDispatcher) {
            Country.loadCountryStates(this@loadStates) { error = it ?: IllegalStateException("Country states could not be read") }
        }
        val failure = error
        if (failure != null)
            onError(failure)
        else
            onLoaded(states?.get(code.uppercase()))
    }
}
