package com.dorderio.core.base

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import java.util.Locale

/**
 * "#RRGGBB", the alpha dropped: 0xFF336699 and 0x80336699 both read "#336699".
 */
fun colorToHexOpaque(@ColorInt color: Int): String = String.format(Locale.US, "#%06X", color and 0xFFFFFF)

@JvmName("colorToHexOpaqueOf")
fun @receiver:ColorInt Int.colorToHexOpaque(): String = colorToHexOpaque(this)

val @receiver:ColorInt Int.colorToHexOpaque: String
    get() = colorToHexOpaque(this)

/**
 * "#RRGGBBAA", alpha last as in CSS and SVG: 0x80336699 reads "#33669980".
 */
val @receiver:ColorInt Int.colorToHexWithAlphaLast: String
    get() = colorToHexOpaque(this) + String.format(Locale.US, "%02X", Color.alpha(this))

/**
 * "#RRGGBB" for an opaque colour, else "#RRGGBBAA".
 */
fun colorToHex(@ColorInt color: Int): String =
    if (Color.alpha(color) == 0xFF) colorToHexOpaque(color) else color.colorToHexWithAlphaLast

fun colorHex(@ColorInt color: Int): String = colorToHex(color)

fun hexString(@ColorInt color: Int): String = colorToHexOpaque(color)

fun @receiver:ColorInt Int.toHexColor(): String = colorToHexOpaque(this)

fun @receiver:ColorInt Int.toColorHex(): String = colorToHex(this)

/**
 * The colour as written in an HTML font tag.
 */
val @receiver:ColorInt Int.htmlEncoded: String
    get() = colorToHexOpaque(this)

/**
 * Parses "#RGB", "#RRGGBB" or "#RRGGBBAA" (alpha last), with or without "#"; null for anything
 * else or for fewer than [minDigits] hex digits. "#f80" is 0xFFFF8800.
 */
fun parseHexColor(hex: String?, minDigits: Int = 3): Int? {
    val digits = hex?.trim()?.removePrefix("#") ?: return null

    if (digits.length < minDigits || digits.any { Character.digit(it, 16) < 0 })
        return null

    return when (digits.length) {
        3 -> Color.rgb(
            Character.digit(digits[0], 16) * 0x11,
            Character.digit(digits[1], 16) * 0x11,
            Character.digit(digits[2], 16) * 0x11
        )
        6 -> (0xFF000000 or digits.toLong(16)).toInt()
        8 -> digits.toLong(16).let { (it ushr 8 or (it shl 24)).toInt() }
        else -> null
    }
}

@JvmName("parseHexColorOf")
fun String?.parseHexColor(minDigits: Int): Int? = parseHexColor(this, minDigits)

fun parseColorOrNull(hex: String?, minDigits: Int = 3): Int? = parseHexColor(hex, minDigits)

fun hexToColor(hex: String?): Int? = parseHexColor(hex)

@JvmName("hexToColorOf")
fun String?.hexToColor(): Int? = parseHexColor(this)

fun String?.hexToColorRRGGBBAA(): Int? = parseHexColor(this)

/**
 * Relative luminance, 0 for black to 1 for white.
 */
fun luminance(@ColorInt color: Int): Float = ColorUtils.calculateLuminance(color or 0xFF000000.toInt()).toFloat()

@JvmName("luminanceOf")
fun @receiver:ColorInt Int.luminance(): Float = luminance(this)

/**
 * 0 for white to 1 for black.
 */
fun darkness(@ColorInt color: Int): Float = 1f - luminance(color)

val @receiver:ColorInt Int.darkness: Float
    get() = darkness(this)

/**
 * The WCAG contrast ratio of two colours, 1 to 21; text wants at least 4.5.
 */
fun contrastRatio(@ColorInt foreground: Int, @ColorInt background: Int): Float =
    ColorUtils.calculateContrast(foreground or 0xFF000000.toInt(), background or 0xFF000000.toInt()).toFloat()

/**
 * Whether dark text reads better than white on this colour.
 */
fun isLightColor(@ColorInt color: Int): Boolean = contrastRatio(Color.BLACK, color) > contrastRatio(Color.WHITE, color)

@JvmName("isLightColorOf")
fun @receiver:ColorInt Int.isLightColor(): Boolean = isLightColor(this)

val @receiver:ColorInt Int.isLightColor: Boolean
    @JvmName("isLightColorValue")
    get() = isLightColor(this)

/**
 * Nearly white, where a light divider would not show.
 */
fun @receiver:ColorInt Int.isVeryLight(): Boolean = luminance(this) > 0.9f
