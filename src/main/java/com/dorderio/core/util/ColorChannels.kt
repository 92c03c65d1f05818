package com.dorderio.core.util

import androidx.annotation.ColorInt

/*
 * Comparing and changing the channels of packed ARGB colors.
 */

/** Both colors are given and have the same red, green and blue; alpha is not compared. */
infix fun Int?.isSameRgb(other: Int?): Boolean =
    this != null && other != null && (this and 0xFFFFFF) == (other and 0xFFFFFF)

@JvmName("isSameRgbOf")
fun isSameRgb(first: Int?, second: Int?): Boolean = first isSameRgb second

/** The color with its alpha replaced by [alpha] (0 to 255, clamped). */
@ColorInt
fun @receiver:ColorInt Int.colorWithAlpha(alpha: Int): Int = (this and 0xFFFFFF) or (alpha.coerceIn(0, 255) shl 24)

@JvmName("colorWithAlphaOf")
@ColorInt
fun colorWithAlpha(@ColorInt color: Int, alpha: Int): Int = color.colorWithAlpha(alpha)
