package com.dorderio.core.util

import android.content.Context
import androidx.fragment.app.Fragment
import com.dorderio.core.base.gson
import java.util.Locale
import java.util.MissingResourceException

/*
 * Keys and labels made from enum constants (for analytics, preferences, server paths and
 * configuration), and names of languages and countries.
 *
 * A constant's key is its name in lower case ("AI_LOGO_MAKER" gives "ai_logo_maker"), the same key
 * Enum.toKey() gives.
 */

private val Enum<*>.lowerName: String
    get() = name.lowercase(Locale.ROOT)

// Keys

val Enum<*>.key: String
    get() = lowerName

fun keyOf(constant: Enum<*>): String = constant.lowerName

fun configKey(constant: Enum<*>): String = constant.lowerName

val Enum<*>.elementKey: String
    get() = lowerName

val Enum<*>.assetTypeKey: String
    get() = lowerName

val Enum<*>.assetTypeName: String
    get() = lowerName

val Enum<*>.automationTypeName: String
    get() = lowerName

/** The path segment of the app's pages for a network or app, e.g. "instagram". */
val Enum<*>.appUrlSegment: String
    get() = lowerName

/** The tag a screen's dialog fragment is added under. */
val Enum<*>.dialogTag: String
    get() = name

/** A label for a field type, e.g. "Website" for WEBSITE. */
val Enum<*>.fieldLabel: String
    get() = humanize(name)

/** The key an asset with [id] is logged under. */
fun assetKeyOf(id: Any?): String = id.toString()

// Analytics

val Enum<*>.analyticsName: String
    get() = lowerName

val Enum<*>.analyticsValue: String
    get() = lowerName

val Enum<*>.analyticsItemName: String
    get() = lowerName

fun Enum<*>.analyticsKey(): String = lowerName

// Identities of screens and objects

/**
 * Identifies the fragment in events it sends and receives: the key it was opened with ("item", e.g.
 * the screen a picker page picks for), else its hashCode.
 */
val Fragment.identifier: String
    get() = stringIdExtra() ?: hashCode().toString()

/** A name for the object when it has no key of its own. */
fun Any.identifier(): String = "${javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(this))}"

/**
 * Identifies the fragment as the source of a request, so the result finds its way back: the key it was opened with
 * ("item", e.g. the screen a picker page picks for), else its class and identity.
 */
val Fragment.eventTag: String
    get() = stringIdExtra() ?: "${javaClass.name}@${Integer.toHexString(System.identityHashCode(this))}"

/**
 * What the fragment was opened for (its "item", e.g. ADD_AI), else the screen it was opened from: its parent
 * fragment, else its activity.
 */
fun Fragment.callerScreenName(): String =
    stringIdExtra() ?: parentFragment?.nonNullName ?: activity?.javaClass?.simpleName ?: nonNullName

/** The key of the format the fragment was asked to open, if any. */
fun formatArgument(fragment: Fragment): String? = fragment.arguments?.getString("argFormatToOpen")

/** The object as the JSON text an argument carries. */
fun Any.formatToString(): String = gson.toJson(this)

// Names

/** A display name from a file or asset name: without extension, with spaces for separators. */
fun formatName(name: String?): String? =
    name?.substringBeforeLast('.')?.replace('_', ' ')?.replace('-', ' ')?.trim()

/** Decorations after a font family name, e.g. " (Custom)" in "Roboto (Custom)". */
val familyNameRegex = Regex("\\s*\\([^)]*\\)\\s*$")

/** A state or region name as a lookup key: trimmed, lower case, single spaces. */
fun String.asStateKey(): String = trim().lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")

fun String.asCountryCode(): String = trim().uppercase(Locale.ROOT)

/** A unit code as shown and stored, e.g. "px". */
val String.displayString: String
    get() = trim().lowercase(Locale.ROOT)

fun formatCurrencyCode(code: String): String = code.trim().uppercase(Locale.ROOT)

// Languages and countries

/** The current ISO 639 code; Java still reports some old ones ("iw" for Hebrew, "in" for Indonesian). */
private fun modernLanguageCode(code: String): String = when (val lower = code.lowercase(Locale.ROOT)) {
    "iw" -> "he"
    "in" -> "id"
    "ji" -> "yi"
    else -> lower
}

val Locale.iso639LanguageCode: String
    @JvmName("iso639LanguageCodeOf")
    get() = modernLanguageCode(language)

fun Locale.getIso639LanguageCode(): String = iso639LanguageCode

val Locale.languageCode: String
    get() = iso639LanguageCode

fun String.formatLanguageParam(): String = modernLanguageCode(this)

/** The English name of the language with this code, e.g. "French" for "fr". */
val String.languageName: String
    get() = Locale.forLanguageTag(this).getDisplayLanguage(Locale.ENGLISH).ifEmpty { this }

/** The three-letter code of this two-letter country code; the code itself when unknown. */
fun String.countryCodeToAlpha3(): String =
    try {
        Locale("", this).isO3Country.ifEmpty { this }
    } catch (e: MissingResourceException) {
        this
    }

// Resources by name

fun Context.getStringByName(name: String): String? =
    resources.getIdentifier(name, "string", packageName).takeIf { it != 0 }?.let { getString(it) }

fun Fragment.getStringByName(name: String): String? = context?.getStringByName(name)
