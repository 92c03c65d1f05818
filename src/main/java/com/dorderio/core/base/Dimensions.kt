package com.dorderio.core.base

import android.util.DisplayMetrics
import android.util.TypedValue
import androidx.annotation.DimenRes
import kotlin.math.roundToInt

/**
 * The display metrics of the current resources: density, size in pixels.
 */
val displayMetrics: DisplayMetrics
    get() = currentResources().displayMetrics

@JvmName("displayMetricsNow")
fun getDisplayMetrics(): DisplayMetrics = displayMetrics

fun getDisplayMetrics2(): DisplayMetrics = displayMetrics

/**
 * [dp] density-independent pixels in pixels: 16dp is 32px at density 2.
 */
private fun dpToPixelsFloat(dp: Number): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), displayMetrics)

private fun dpToPixelsRounded(dp: Number): Int = dpToPixelsFloat(dp).roundToInt()

fun dpToPixels(dp: Number): Float = dpToPixelsFloat(dp)

@JvmName("dpToPixelsOf")
fun Number.dpToPixels(): Float = dpToPixelsFloat(this)

val Number.dpToPixels: Float
    get() = dpToPixelsFloat(this)

fun dpToPixelsInt(dp: Number): Int = dpToPixelsRounded(dp)

@JvmName("dpToPixelsIntOf")
fun Number.dpToPixelsInt(): Int = dpToPixelsRounded(this)

val Number.dpToPixelsInt: Int
    get() = dpToPixelsRounded(this)

fun dpToPx(dp: Int): Int = dpToPixelsRounded(dp)

fun dpToPx(dp: Float): Float = dpToPixelsFloat(dp)

val Number.dpToPx: Float
    get() = dpToPixelsFloat(this)

fun dp(dp: Int): Int = dpToPixelsRounded(dp)

fun dp(dp: Float): Float = dpToPixelsFloat(dp)

val Int.dp: Int
    get() = dpToPixelsRounded(this)

val Float.dp: Float
    get() = dpToPixelsFloat(this)

val Number.px: Float
    get() = dpToPixelsFloat(this)

fun dpInt(dp: Number): Int = dpToPixelsRounded(dp)

fun dpToPxInt(dp: Number): Int = dpToPixelsRounded(dp)

fun dpToPxF(dp: Number): Float = dpToPixelsFloat(dp)

fun dpFloat(dp: Number): Float = dpToPixelsFloat(dp)

/**
 * Like a dimension's pixel size: rounded, and at least one pixel for a non-zero size.
 */
fun dpToPixelSize(dp: Number): Int =
    dpToPixelsFloat(dp).let { px -> px.roundToInt().let { if (it == 0 && px != 0f) (if (px > 0) 1 else -1) else it } }

/**
 * [px] pixels in density-independent pixels: 32px is 16dp at density 2.
 */
fun pxToDp(px: Number): Float = px.toFloat() / displayMetrics.density

fun toDp(px: Number): Float = pxToDp(px)

fun pixelsToDpInt(px: Number): Int = pxToDp(px).roundToInt()

/**
 * [sp] scaled pixels in pixels, following the user's font size.
 */
fun spToPixels(sp: Number): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), displayMetrics)

/**
 * Dimension resource [id] in whole pixels.
 */
fun dimen(@DimenRes id: Int): Int = currentResources().getDimensionPixelSize(id)

fun dimenPx(@DimenRes id: Int): Int = dimen(id)

val @receiver:DimenRes Int.dimenPx: Int
    get() = dimen(this)

fun dimenToPixels(@DimenRes id: Int): Int = dimen(id)

val @receiver:DimenRes Int.dimenToPixels: Int
    get() = dimen(this)

fun dimenToPx(@DimenRes id: Int): Int = dimen(id)

fun dimenPixelSize(@DimenRes id: Int): Int = dimen(id)

fun pixelSize(@DimenRes id: Int): Int = dimen(id)

fun dimension(@DimenRes id: Int): Int = dimen(id)

/**
 * Elevation of app bars and toolbars in pixels (4dp).
 */
val toolbarElevation: Float
    get() = dpToPixelsFloat(4)

fun toolbarElevation(): Float = toolbarElevation

@JvmName("toolbarElevationNow")
fun getToolbarElevation(): Float = toolbarElevation

fun appBarElevation(): Float = toolbarElevation
