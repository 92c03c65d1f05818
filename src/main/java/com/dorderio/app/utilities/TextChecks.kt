package com.dorderio.app.utilities

import android.util.Patterns
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import java.net.URL
import java.util.Locale

/*
 * Checks and small conversions of text typed or received: emails, links, font style names.
 */

// Email and links --------------------------------------------------------------------------------

@JvmName("isValidEmailAddress")
fun isValidEmail(email: CharSequence?): Boolean = !email.isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

fun CharSequence.isValidEmail(): Boolean = isValidEmail(this)

@get:JvmName("getIsValidEmail")
val CharSequence.isValidEmail: Boolean get() = isValidEmail(this)

/**
 * A custom link: 3 to 50 lower case letters, digits and inner dashes.
 */
fun String.isValidSlug(): Boolean = Regex("[a-z0-9](?:[a-z0-9-]{1,48}[a-z0-9])").matches(this)

/**
 * The text as a URL when it is one with a host, else null.
 */
fun String.validUrlOrNull(): URL? = try {
    URL(this).takeIf { !it.host.isNullOrEmpty() }
} catch (e: Exception) {
    null
}

// Numbers and lists ------------------------------------------------------------------------------

fun String.parseFloatOrNull(): Float? = trim().toFloatOrNull()

fun String?.trimOrNull(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

/**
 * The entries of a comma separated list, trimmed, without empty ones.
 */
fun String.splitToList(): List<String> = split(',').map { it.trim().removeSurrounding("\"").removeSurrounding("'") }.filter { it.isNotEmpty() }

fun <T> List<T>.isIndexValid(index: Int): Boolean = index in indices

// Font style names such as "Bold Italic" or "Light Oblique" --------------------------------------

private fun String.styleWords() = lowercase(Locale.ROOT).split(' ', '-', '_')

val String.isItalicFontStyle: Boolean get() = styleWords().any { it == "italic" || it == "oblique" }

val String.isItalicStyle: Boolean get() = isItalicFontStyle

fun String.isItalic(): Boolean = isItalicFontStyle

@get:JvmName("getIsItalic")
val String.isItalic: Boolean get() = isItalicFontStyle

val String.isUpright: Boolean get() = !isItalicFontStyle

// Billing ----------------------------------------------------------------------------------------

fun BillingResult.isSuccessful(): Boolean = responseCode == BillingClient.BillingResponseCode.OK

/** The same, logging [failureMessage] with the store's answer when the call did not succeed. */
fun BillingResult.isSuccessful(failureMessage: String): Boolean =
    isSuccessful().also { if (!it) android.util.Log.w("Billing", "$failureMessage: $responseCode $debugMessage") }
