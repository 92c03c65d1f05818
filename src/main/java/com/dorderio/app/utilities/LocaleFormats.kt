package com.dorderio.app.utilities

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import com.dorderio.core.base.prefs
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * The language and country the app runs in, and numbers and texts formatted for them. The user's
 * choice is what the user sync stored ("language_code", "country_id"); without one the device
 * locale applies.
 */

private fun storedLanguage(): String? = prefs().getString("language_code", null)?.takeIf { it.isNotEmpty() }

private fun storedCountry(): String? = prefs().getString("country_id", null)?.takeIf { it.isNotEmpty() }

fun appLocale(): Locale {
    val language = storedLanguage() ?: return Locale.getDefault()
    return Locale(language, storedCountry() ?: Locale.getDefault().country)
}

val appLocale: Locale get() = appLocale()

fun currentLocale(): Locale = appLocale()

fun getLocale(): Locale = appLocale()

/** The language the user picked; null while the device language is used. */
fun appLanguageCode(): String? = storedLanguage()

fun currentLanguage(): String = appLocale().language

fun currentCountryCode(): String? = storedCountry() ?: Locale.getDefault().country.takeIf { it.isNotEmpty() }

val countryCode: String? get() = currentCountryCode()

/** The country the user set in their profile, which overrides the one of the address or device. */
val countryOverride: String? get() = storedCountry()

/** Languages the app offers, as the remote config lists them. */
fun getLanguages(): Set<String> = defaultPrefs().getStringSet("prefsKeySupportedLanguages", null) ?: emptySet()

// Prices -----------------------------------------------------------------------------------------

/** Number format of prices in [currencyCode] (ISO 4217), in the app's locale. */
fun currencyFormat(currencyCode: String?): NumberFormat = NumberFormat.getCurrencyInstance(appLocale()).apply {
    currencyCode?.let { code ->
        try {
            currency = Currency.getInstance(code.uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
            // An unknown code keeps the locale's currency
        }
    }
}

val String.currencyFormat: NumberFormat get() = currencyFormat(this)

fun currencyFormatOf(currencyCode: String?): NumberFormat = currencyFormat(currencyCode)

/** A price in the format of the store's prices. */
fun formatPrice(price: Double): String = Iab.formatPrice(price)

val Double.formatUsd: String get() = currencyFormat("USD").format(this)

// Text -------------------------------------------------------------------------------------------

/** "get pro features" → "Get Pro Features". */
fun capitalizeWords(text: String): String =
    text.split(' ').joinToString(" ") { word -> word.replaceFirstChar { if (it.isLowerCase()) it.titlecase(appLocale()) else it.toString() } }

/** A title with its percentage (e.g. "80%") underlined. */
fun String.formatTitle(): CharSequence {
    val match = Regex("""\d+\s?%""").find(this) ?: return this
    return SpannableString(this).apply {
        setSpan(UnderlineSpan(), match.range.first, match.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

/** Bold, to stand out next to normal text. */
fun String.highlighted(): CharSequence = SpannableString(this).apply {
    setSpan(StyleSpan(Typeface.BOLD), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

/** Shortened to what a report or log entry keeps. */
fun String.cutOut(maxLength: Int = 2000): String = if (length <= maxLength) this else take(maxLength) + "…"

/** Long scripts are shortened in the log, with their length. */
fun forLogging(text: String): String = if (text.length <= 200) text else "${text.take(200)}… (${text.length} chars)"

/** A log message with the thread it comes from. */
fun formatLogMessage(message: String): String = "$message [${Thread.currentThread().name}]"
