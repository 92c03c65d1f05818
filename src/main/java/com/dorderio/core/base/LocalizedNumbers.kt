package com.dorderio.core.base

import android.text.format.DateFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import kotlin.math.roundToLong

/**
 * Whole numbers in the app's locale digits, without grouping: 1234 reads "1234", or "١٢٣٤" in
 * Arabic.
 */
private fun integerFormat(grouping: Boolean) =
    NumberFormat.getIntegerInstance(currentLocale()).apply { isGroupingUsed = grouping }

/**
 * Decimal numbers in the app's locale, with at most two fraction digits: 2.5 reads "2,5" in
 * German.
 */
private fun decimalFormat(grouping: Boolean) =
    NumberFormat.getNumberInstance(currentLocale()).apply {
        isGroupingUsed = grouping
        maximumFractionDigits = 2
    }

private fun Number.formatInteger(grouping: Boolean): String =
    integerFormat(grouping).format(if (this is Float || this is Double) toDouble().roundToLong() else toLong())

fun localizeInt(value: Number): String = value.formatInteger(false)

@JvmName("localizeIntOf")
fun Number.localizeInt(): String = formatInteger(false)

fun Number.localizeIntWithSeparator(): String = formatInteger(true)

fun localizeDouble(value: Number): String = decimalFormat(false).format(value.toDouble())

@JvmName("localizeDoubleOf")
fun Number.localizeDouble(): String = localizeDouble(this)

fun localizeFloat(value: Number): String = localizeDouble(value)

@JvmName("localizeFloatOf")
fun Number.localizeFloat(): String = localizeDouble(this)

fun Number.localizeDoubleWithSeparator(): String = decimalFormat(true).format(toDouble())

fun localizeFloatWithSeparator(value: Number): String = value.localizeDoubleWithSeparator()

fun Number.localized(): String = formatInteger(false)

val Int.localized: String
    get() = formatInteger(false)

/**
 * The number in the app's locale, whole numbers without a fraction: 12.0 reads "12", 12.5 "12.5".
 */
val Number.localizedValue: String
    get() = localizeDouble(this)

fun Int.toLocalizedString(): String = formatInteger(false)

fun Int.toDisplayString(): String = formatInteger(false)

/**
 * Numbers as shown to the user, grouped by thousands: 12345 reads "12,345".
 */
fun formatNumber(value: Number): String = value.formatInteger(true)

fun formatInt(value: Int): String = value.formatInteger(true)

fun formatLong(value: Long): String = value.formatInteger(true)

val decimalFormatSymbols: DecimalFormatSymbols
    get() = DecimalFormatSymbols.getInstance(currentLocale())

@JvmName("decimalFormatSymbolsNow")
fun decimalFormatSymbols(): DecimalFormatSymbols = decimalFormatSymbols

fun getPercentFormat(): NumberFormat = NumberFormat.getPercentInstance(currentLocale())

/**
 * [text] with its ASCII digits written in the app locale's digits.
 */
fun withLocaleDigits(text: String): String {
    val zero = decimalFormatSymbols.zeroDigit

    return if (zero == '0')
        text
    else
        text.map { if (it in '0'..'9') zero + (it - '0') else it }.joinToString("")
}

/**
 * Whether times are shown as 24-hour clock, following the device setting.
 */
val use24HourFormat: Boolean
    get() = DateFormat.is24HourFormat(appContext)
