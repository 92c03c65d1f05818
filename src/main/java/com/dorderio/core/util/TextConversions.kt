package com.dorderio.core.util

import android.net.Uri
import android.text.Spanned
import androidx.core.text.HtmlCompat
import com.dorderio.core.base.currentLocale
import java.io.File
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.ParsePosition
import java.util.Locale

/*
 * Text conversions: case changes that do not depend on the user's language, keys and names derived from text,
 * empty-to-null conversions, lenient number parsing and HTML text.
 */

// region Case

/** Lower case by the rules of no particular language, so that keys compare equal on every device. */
fun String.toLowerCaseLocaleIndependent(): String = lowercase(Locale.ROOT)

@JvmName("toLowerCaseLocaleIndependentOf")
fun toLowerCaseLocaleIndependent(text: String): String = text.lowercase(Locale.ROOT)

fun String.toUpperCaseLocaleIndependent(): String = uppercase(Locale.ROOT)

fun String.toLower(): String = lowercase(Locale.ROOT)

/** Lower case by the rules of the user's language. */
fun String.toLowerCaseLocale(): String = lowercase(Locale.getDefault())

/** Each word with an upper case first letter and the rest as it was. */
fun String.toTitleCase(): String =
    split(' ').joinToString(" ") { word -> word.replaceFirstChar { it.titlecase(Locale.getDefault()) } }

// endregion

// region Names and keys

/**
 * A constant or key name as words: "PROJECT_FOLDERS" and "project_folders" both become "Project Folders".
 */
val String.normalizedTitle: String
    get() = split('_', ' ')
        .filter { it.isNotEmpty() }
        .joinToString(" ") { word -> word.lowercase(Locale.ROOT).replaceFirstChar { it.titlecase(Locale.ROOT) } }

fun String.normalizedTitle(): String = normalizedTitle

@JvmName("normalizedTitleOf")
fun normalizedTitle(text: String): String = text.normalizedTitle

/** A stored value as the name of an enum constant: "small business" and "1-10" become "SMALL_BUSINESS" and "1_10". */
fun String.toEnumName(): String = trim().uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9]+"), "_")

fun String.toUserTypeName(): String = toEnumName()

fun String.toEnumConstantName(): String = toEnumName()

/** A key made of this text: lower case, with words joined by underscores. */
fun toKey(text: String): String = text.trim().lowercase(Locale.ROOT).replace(' ', '_')

fun toDeepLinkSegment(name: String): String = toKey(name)

fun String.toErrorKey(): String = toKey(this)

fun String.toEventValue(): String = toKey(this)

/** An analytics event name as written, without surrounding blanks. */
fun String.toEventName(): String = trim()

/** A price table's key, a currency code as the prices are looked up by it: trimmed and in upper case. */
fun normalizeKey(key: String): String = key.trim().uppercase(Locale.ROOT)

fun normalizeCode(code: String): String = code.trim().uppercase(Locale.ROOT)

/** A country code as stored on the server: two upper case letters. */
fun String.normalizedCountry(): String = trim().uppercase(Locale.ROOT)

fun String.toCountryCode(): String = normalizedCountry()

@JvmName("toCountryCodeOf")
fun toCountryCode(code: String): String = code.normalizedCountry()

fun String.toCurrencyCode(): String = trim().uppercase(Locale.ROOT)

/** The name of the country this code stands for, in the user's language; the code itself when it is unknown. */
fun String.toCountryName(): String =
    Locale("", trim().uppercase(Locale.ROOT)).displayCountry.takeIf { it.isNotEmpty() } ?: this

/** A stored value without surrounding blanks. */
fun String.normalizeValue(): String = trim()

/** This text without the blanks around it. */
fun String.trim(): String = trimStart().trimEnd()

/** Text without surrounding blanks and with runs of blanks made single spaces. */
fun String.normalized(): String = trim().replace(whitespaceRegex(), " ")

/** A tab title without line breaks and surrounding blanks. */
val String.sanitizeTitle: String get() = replace(whitespaceRegex(), " ").trim()

/** A readable form of a key or URL: decoded, with underscores as spaces. */
fun String.toDisplayText(): String = Uri.decode(this).replace('_', ' ').trim()

val String.readable: String get() = lowercase(Locale.ROOT).replace('_', ' ')

fun String.toReadableType(): String = readable

/** The file name of a URL, decoded; the URL itself when it has none. */
fun readableUrl(url: String): String =
    Uri.parse(url).lastPathSegment?.takeIf { it.isNotBlank() } ?: url

/** A file extension without a leading dot and in lower case. */
fun String.normalizeExtension(): String = trim().removePrefix(".").lowercase(Locale.ROOT)

/** The MIME type of a file format named by its extension. */
fun mimeTypeOf(format: Any?): String? =
    format?.toString()?.normalizeExtension()?.let { android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }

private val fileNameUnsafeChars = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]+")

/** A name that can be used as a file name: characters that file systems reject become underscores. */
fun sanitizeFileName(name: String): String = name.replace(fileNameUnsafeChars, "_").trim()

@JvmName("sanitizedFileName")
fun String.sanitizeFileName(): String = sanitizeFileName(this)

fun String.toSafeFileName(): String = sanitizeFileName(this)

fun String.toFileName(): String = sanitizeFileName(this)

/** The number at the end of a name such as "video3", or null when it ends in no digit. */
fun trailingNumber(name: String): Int? = Regex("(\\d+)$").find(name)?.value?.toIntOrNull()

/** This address with the https scheme added to a scheme-relative address, and without surrounding blanks. */
fun String.normalizeUrl(): String = trim().let { if (it.startsWith("//")) "https:$it" else it }

@JvmName("normalizeUrlOf")
fun normalizeUrl(url: String): String = url.normalizeUrl()

/** This text as a [Uri]. */
fun String.toUri(): Uri = Uri.parse(this)

/** A web address as a [Uri], or null when this text is not an http or https address. */
fun String.toWebUri(): Uri? = trim().takeIf { it.startsWith("http://", true) || it.startsWith("https://", true) }?.let(Uri::parse)

/** This address when it is a web address that can be shown, else null. */
fun String.toPreviewUrl(): String? = trim().takeIf { it.startsWith("http://", true) || it.startsWith("https://", true) }

/** The address of a local file. */
fun File.toUrl(): String = Uri.fromFile(this).toString()

/** An external reference id without surrounding blanks, or null when there is none. */
val String?.normalizeExternalReferenceId: String? get() = this?.trim()?.takeIf { it.isNotEmpty() }

/** The user id as given to the analytics tracker, which takes no empty id. */
fun String?.toTrackerUserId(): String? = nonBlankOrNull()

/** Text as compared in searches: without surrounding blanks and in lower case; empty for null. */
val String?.normalizedText: String get() = this?.trim()?.lowercase(Locale.ROOT) ?: ""

/** A stored value as the name of an enum constant; see [toEnumName]. */
fun String.showAsConstant(): String = toEnumName()

/** The part of a role name after "ROLE_" for this plan model, e.g. "pro" gives "PRO". */
fun String.toRoleSuffix(): String = trim().uppercase(Locale.ROOT)

/** A size as the JSON text screens pass it in their arguments. */
fun Any.toSizeString(): String = toJson()

// endregion

// region Empty text

fun String?.nullIfEmpty(): String? = this?.takeIf { it.isNotEmpty() }

@JvmName("nullIfEmptyOf")
fun nullIfEmpty(text: String?): String? = text.nullIfEmpty()

fun String?.nonEmptyOrNull(): String? = nullIfEmpty()

@JvmName("nonEmptyOrNullOf")
fun nonEmptyOrNull(text: String?): String? = text.nullIfEmpty()

fun String?.notEmpty(): String? = nullIfEmpty()

fun <T : CharSequence> T?.takeIfNotEmpty(): T? = this?.takeIf { it.isNotEmpty() }

fun String?.nullIfBlank(): String? = this?.takeIf { it.isNotBlank() }

fun String?.nonBlankOrNull(): String? = nullIfBlank()

/** The text without surrounding blanks, or null when nothing is left. */
fun CharSequence?.trimmedOrNull(): String? = this?.trim()?.toString()?.takeIf { it.isNotEmpty() }

val CharSequence?.trimmedOrNull: String? get() = trimmedOrNull()

fun String?.trimmedNullIfEmpty(): String? = trimmedOrNull()

// endregion

// region Numbers

/** The integer this text holds, ignoring surrounding blanks, or null. */
fun String?.parseIntOrNull(): Int? = this?.trim()?.toIntOrNull()

@JvmName("parseIntOrNullOf")
fun parseIntOrNull(text: String?): Int? = text.parseIntOrNull()

/** The integer this text holds as [com.dorderio.core.base.formatInt] writes it (the app locale's digits, grouped by thousands), or null. */
fun String?.toIntSafely(): Int? = this?.trim()?.let { text ->
    val position = ParsePosition(0)
    NumberFormat.getIntegerInstance(currentLocale()).parse(text, position)
        ?.takeIf { position.index == text.length }?.toLong()?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
}

fun String?.toIntegerOrNull(): Int? = parseIntOrNull()

fun String?.parseDoubleOrNull(): Double? = this?.trim()?.toDoubleOrNull()

/** The integer this text holds when it is between 0 and [max], else null. */
fun String.toIntInRangeOrNull(max: Int): Int? = parseIntOrNull()?.takeIf { it in 0..max }

fun String.parseIntInRange(min: Int, max: Int): Int? = parseIntOrNull()?.takeIf { it in min..max }

fun String.parseIntUpTo(max: Int): Int? = parseIntInRange(0, max)

fun String.parseDoubleInRange(min: Double, max: Double): Double? = parseDoubleOrNull()?.takeIf { it in min..max }

fun String.parseDoubleUpTo(max: Double): Double? = parseDoubleInRange(0.0, max)

/** A page number between 1 and [pageCount] that this text holds, or null. */
fun String?.parsePageNumber(pageCount: Int): Int? = parseIntOrNull()?.takeIf { it in 1..pageCount }

/** Digits with at most one decimal separator ('.' or ','), or null when the text holds anything else. */
fun String.sanitizeNumberString(): String? = trim().takeIf { Regex("\\d*([.,]\\d*)?").matches(it) && it.any(Char::isDigit) }

/** The percent sign of this number format. */
fun java.text.NumberFormat.percentSymbol(): Char = (this as? java.text.DecimalFormat)?.decimalFormatSymbols?.percent ?: '%'

/** The percent sign of this locale. */
fun Locale.percentSign(): Char = DecimalFormatSymbols.getInstance(this).percent

@JvmName("percentSignOf")
fun percentSign(locale: Locale): Char = locale.percentSign()

// endregion

// region Patterns

fun whitespaceRegex(): Regex = Regex("\\s+")

fun spacesRegex(): Regex = Regex(" +")

fun wordSeparatorRegex(): Regex = Regex("[\\s,.;:!?/\\\\()\\[\\]{}\"'-]+")

val nonAlphanumericRegex: Regex = Regex("[^\\p{L}\\p{N}]+")

// endregion

// region HTML

/** This HTML as styled text; line breaks in it are kept. */
fun String.parseHtml(): Spanned = HtmlCompat.fromHtml(replace("\n", "<br/>"), HtmlCompat.FROM_HTML_MODE_LEGACY)

@JvmName("parseHtmlOf")
fun parseHtml(html: String): Spanned = html.parseHtml()

fun String.parseHtmlText(): Spanned = parseHtml()

fun String.toHtml(): Spanned = parseHtml()

// endregion
