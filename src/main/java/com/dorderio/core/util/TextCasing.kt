package com.dorderio.core.util

import android.text.Spanned
import androidx.core.text.HtmlCompat
import java.security.MessageDigest
import java.text.DecimalFormatSymbols
import java.util.Locale

/*
 * Changing the case of text the same way in every locale, names of enum constants as keys and
 * labels, and HTML text turned into styled text.
 */

// Case

/** The text with its first letter in upper case, the same in every locale. */
val String.capitalizedIndependent: String
    get() = replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }

fun String.capitalizedIndependent(): String = capitalizedIndependent

val String.capitalized: String
    get() = capitalizedIndependent

fun String.capitalized(): String = capitalizedIndependent

fun String.capitalizeFirst(): String = capitalizedIndependent

fun String.firstCapitalized(): String = capitalizedIndependent

val String.lowercaseLocaleIndependent: String
    get() = lowercase(Locale.ROOT)

val String.lower: String
    get() = lowercase(Locale.ROOT)

/** Text that should start with a capital letter gets one. */
fun String.fixForNotCapitalization(): String = capitalizedIndependent

/** Starts with a capital letter, and the English pronoun "i" is always written "I". */
fun String.enforceCapitalIrregularities(): String =
    replace(Regex("(?<![\\p{L}\\p{N}'])i(?![\\p{L}\\p{N}])"), "I").capitalizedIndependent

/** "SPLIT_PDF" or "split pdf" as "Split pdf". */
fun humanize(name: String): String = name.replace('_', ' ').trim().lowercase(Locale.ROOT).capitalizedIndependent

/** "splitPdf", "split-pdf" or "split pdf" as "SPLIT_PDF". */
val String.constantCase: String
    get() = replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").replace(Regex("[^A-Za-z0-9]+"), "_").trim('_').uppercase(Locale.ROOT)

/** The name of the enum constant this text stands for, e.g. "instagram business" as "INSTAGRAM_BUSINESS". */
val String.enumName: String
    get() = constantCase

fun String.asEnumName(): String = constantCase

/** "standardShipping" or "StandardShipping" as the API's "standard_shipping". */
fun String.composerToApiCase(): String =
    replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").replace(Regex("[^A-Za-z0-9]+"), "_").trim('_').lowercase(Locale.ROOT)

// Enum constants

fun Enum<*>.lowerCaseName(): String = name.lowercase(Locale.ROOT)

@JvmName("lowerCaseNameOf")
fun lowerCaseName(constant: Enum<*>): String = constant.lowerCaseName()

fun Enum<*>.lowercaseName(): String = name.lowercase(Locale.ROOT)

/** The constant's key, its name in lower case (e.g. "add_video"). */
fun enumKey(constant: Enum<*>): String = constant.name.lowercase(Locale.ROOT)

// Digits

/** The ASCII digits written with the current locale's digits. */
val String.localizedDigits: String
    get() {
        val zero = DecimalFormatSymbols.getInstance().zeroDigit
        if (zero == '0')
            return this
        return map { if (it in '0'..'9') zero + (it - '0') else it }.joinToString("")
    }

// Hashing

/** The MD5 of the value's text, in lower case hex. */
fun hashed(value: Any?): String =
    MessageDigest.getInstance("MD5").digest(value.toString().toByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 0xFF) }

// HTML

/** The HTML text as styled text. */
fun String.html(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

fun String.formatAsHtml(): Spanned? = html()

/** Text with <b> (and other HTML) emphasis, as styled text. */
fun String.emphasisToSpanned(): Spanned = html()

/**
 * HTML written with square brackets for tags, as string resources hold it ("[b]word[/b]"), as
 * styled text.
 */
fun String.htmlCornered(): Spanned = replace(Regex("\\[(/?[a-zA-Z][a-zA-Z0-9]*)]"), "<$1>").parseHtml()
