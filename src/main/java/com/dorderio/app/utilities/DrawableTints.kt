package com.dorderio.app.utilities

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.annotation.ColorInt
import kotlin.math.roundToInt

/*
 * Colouring backgrounds and icons, on top of applyTint (ColorCodes): shapes are filled or
 * outlined, other drawables tinted; [alpha] is 0–255.
 */

fun Drawable?.tintDrawable(@ColorInt color: Int, strokeWidthDp: Int, context: Context?, fill: Boolean, alpha: Int = 255) {
    this ?: return
    applyTint(color, strokeWidthDp, context ?: return, fill)
    mutate().alpha = alpha.coerceIn(0, 255)
}

fun tintDrawableWithBackground(drawable: Drawable?, @ColorInt color: Int, strokeWidthDp: Int, context: Context?, fill: Boolean, alpha: Int = 255) =
    drawable.tintDrawable(color, strokeWidthDp, context, fill, alpha)

fun Drawable?.tintShape(@ColorInt color: Int, strokeWidthDp: Int, context: Context?, fill: Boolean) =
    tintDrawable(color, strokeWidthDp, context, fill)

/**
 * Tints an icon and sizes it to [size] pixels square.
 */
fun Drawable?.tintIcon(@ColorInt color: Int, size: Int, context: Context?, fill: Boolean, alpha: Int = 255) {
    tintDrawable(color, 0, context, fill, alpha)
    if (size > 0) this?.setBounds(0, 0, size, size)
}

/**
 * Fills a shape with [color] and rings it with [surroundingColor], so it stands out on any
 * background.
 */
fun Drawable?.tintFill(@ColorInt color: Int, @ColorInt surroundingColor: Int, context: Context?) {
    tintDrawable(color, 0, context, true)
    val shape = this?.mutate() as? GradientDrawable ?: return
    val density = context?.resources?.displayMetrics?.density ?: 1f
    shape.setStroke((2 * density).roundToInt(), surroundingColor)
}

/**
 * Shows [to] where the shape was filled with [from]; other colours stay.
 */
fun Drawable?.replaceColor(@ColorInt from: Int, @ColorInt to: Int, context: Context?) {
    val shape = this?.mutate() as? GradientDrawable
    if (shape == null || shape.color?.defaultColor == from) tintDrawable(to, 0, context, true)
}
