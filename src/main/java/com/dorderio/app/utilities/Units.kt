package com.dorderio.app.utilities

import android.content.Context
import android.view.View
import com.dorderio.app.model.Size
import java.util.Locale

/*
 * Page sizes come in print units ("in", "mm", "cm", "pt", "pc", "mils") or pixels ("px"). Pixel
 * sizes of print units depend on the dots per inch; pages of the editor use the CSS 96 dpi.
 */

private const val CSS_DPI = 96f

/**
 * How many of [unit] make an inch; null for pixels and unknown units, which stay as they are.
 */
private fun unitsPerInch(unit: String?): Float? = when (unit?.lowercase(Locale.ROOT)) {
    "in", "inch", "inches" -> 1f
    "mm" -> 25.4f
    "cm" -> 2.54f
    "pt" -> 72f
    "pc" -> 6f
    "mil", "mils" -> 1000f
    else -> null
}

fun toPixels(value: Float, unit: String?, dpi: Float): Float = unitsPerInch(unit)?.let { value / it * dpi } ?: value

@JvmName("toPixelsOf")
fun Float.toPixels(unit: String?, dpi: Float): Float = toPixels(this, unit, dpi)

/**
 * The size at the editor's 96 dpi.
 */
fun toPixels(unit: String?, value: Float): Float = toPixels(value, unit, CSS_DPI)

fun pageWidthPx(unit: String?, value: Float): Float = toPixels(value, unit, CSS_DPI)

fun pixelsToUnit(pixels: Float, unit: String?, dpi: Float): Float = unitsPerInch(unit)?.let { pixels / dpi * it } ?: pixels

/**
 * A length in points as [unit].
 */
fun Float.ptToUnit(unit: String?): Float = unitsPerInch(unit)?.let { this / 72f * it } ?: (this / 72f * CSS_DPI)

/**
 * A length in [unit] as points.
 */
fun Float.unitToPt(unit: String?): Float = unitsPerInch(unit)?.let { this / it * 72f } ?: (this / CSS_DPI * 72f)

/**
 * [size] in density-independent pixels as pixels of this screen.
 */
fun scaledSize(context: Context?, size: Size): Size {
    val density = context?.resources?.displayMetrics?.density ?: 1f
    return Size(size.width * density, size.height * density)
}

/**
 * Makes the view a square of [size] pixels.
 */
fun View.setViewSize(size: Int) {
    val params = layoutParams ?: return
    params.width = size
    params.height = size
    layoutParams = params
}

fun View.setLayoutWidth(width: Int) {
    val params = layoutParams ?: return
    params.width = width
    layoutParams = params
}
