package com.dorderio.app.utilities

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.annotation.ColorInt
import androidx.core.graphics.drawable.DrawableCompat
import com.dorderio.app.AppConfig
import kotlin.math.roundToInt

/**
 * Colours as the brand kit API stores them ("color codes": 0xRRGGBB, no alpha) and as Android
 * draws them (opaque ARGB ints), the user's recent colours, and tinting of shape backgrounds.
 */

/** Opaque ARGB of a color code. */
@ColorInt
fun colorCodeToRgb(colorCode: Int): Int = colorCode or 0xFF000000.toInt()

/** The color code of an ARGB colour; the alpha is dropped. */
fun Int.argbToColorCode(): Int = this and 0xFFFFFF

val Int.colorFromArgb: Int get() = argbToColorCode()

/** The colour as the number the API stores, e.g. 0xFF8800 for #FF8800. */
fun Int.colorToHex(): Int = argbToColorCode()

val Int.hexColor: Int get() = argbToColorCode()

/** Hue in degrees, saturation and value in percent, from Android's HSV floats. */
fun hsvToInts(hsv: FloatArray): IntArray = intArrayOf(
    hsv.getOrElse(0) { 0f }.roundToInt(),
    (hsv.getOrElse(1) { 0f } * 100).roundToInt(),
    (hsv.getOrElse(2) { 0f } * 100).roundToInt()
)

/** The palette a colour picker starts with: black, white, greys and the basic hues. */
fun defaultColors(): List<Int> = listOf(
    Color.BLACK, Color.WHITE, Color.DKGRAY, Color.GRAY, Color.LTGRAY,
    0xFFF44336.toInt(), 0xFFE91E63.toInt(), 0xFF9C27B0.toInt(), 0xFF3F51B5.toInt(), 0xFF2196F3.toInt(),
    0xFF00BCD4.toInt(), 0xFF009688.toInt(), 0xFF4CAF50.toInt(), 0xFFCDDC39.toInt(), 0xFFFFEB3B.toInt(),
    0xFFFF9800.toInt(), 0xFF795548.toInt()
)

// Recent colours ---------------------------------------------------------------------------------

private const val MAX_RECENT_COLORS = 20

/** Puts the colour first among the user's recent colours (userPrefsKeyRecentColors, newest first). */
fun Int.addToRecentColors() {
    val prefs = userPreferences()
    val stored = prefs.getString(AppConfig.USER_PREFS_KEY_RECENT_COLORS, null)
        ?.split(',')?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList()
    val updated = (listOf(this) + stored.filter { it != this }).take(MAX_RECENT_COLORS)
    prefs.edit().putString(AppConfig.USER_PREFS_KEY_RECENT_COLORS, updated.joinToString(",")).apply()
}

@JvmName("addColorToRecentColors")
fun addToRecentColors(@ColorInt color: Int) = color.addToRecentColors()

// Tinting ----------------------------------------------------------------------------------------

/**
 * Colours a background: a shape drawable is filled with [color] when [fill] is set, and outlined
 * in it with a stroke of [strokeWidthDp] dp when that is above 0; other drawables are tinted.
 * The drawable is mutated first so other users of the resource keep their colour.
 */
fun Drawable?.applyTint(@ColorInt color: Int, strokeWidthDp: Int, context: Context, fill: Boolean) {
    val drawable = this?.mutate() ?: return
    if (drawable is GradientDrawable) {
        if (fill) drawable.setColor(color)
        if (strokeWidthDp > 0)
            drawable.setStroke((strokeWidthDp * context.resources.displayMetrics.density).roundToInt(), color)
    } else {
        DrawableCompat.setTint(drawable, color)
    }
}

fun Drawable?.applyBackgroundColor(@ColorInt color: Int, strokeWidthDp: Int, context: Context, fill: Boolean) =
    applyTint(color, strokeWidthDp, context, fill)

fun Drawable?.applyColor(@ColorInt color: Int, strokeWidthDp: Int, context: Context, fill: Boolean) =
    applyTint(color, strokeWidthDp, context, fill)

fun Drawable?.colorize(@ColorInt color: Int, strokeWidthDp: Int, context: Context, fill: Boolean) =
    applyTint(color, strokeWidthDp, context, fill)
