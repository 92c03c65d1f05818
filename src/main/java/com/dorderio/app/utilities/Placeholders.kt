package com.dorderio.app.utilities

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import androidx.annotation.ColorInt
import com.dorderio.app.model.Size
import kotlin.math.roundToInt

/*
 * What images show while they load: a plain shape in the colour of the background, sized like
 * the image so the layout does not jump when it arrives.
 */

@ColorInt
private const val PLACEHOLDER_COLOR = 0xFFE0E0E0.toInt()

private fun solidShape(width: Float, height: Float, @ColorInt color: Int): Drawable =
    GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(color)
        setSize(width.roundToInt().coerceAtLeast(1), height.roundToInt().coerceAtLeast(1))
    }

fun Context.placeholderDrawable(size: Size, @ColorInt color: Int = PLACEHOLDER_COLOR): Drawable = solidShape(size.width, size.height, color)

@JvmName("placeholderDrawableFor")
fun placeholderDrawable(context: Context, size: Size): Drawable = context.placeholderDrawable(size)

fun placeholderFor(context: Context, size: Size?): Drawable? = size?.let { context.placeholderDrawable(it) }

fun sizedPlaceholder(@ColorInt color: Int, size: Size): Drawable = solidShape(size.width, size.height, color)

fun placeholderBackground(context: Context?, size: Size, @ColorInt color: Int): Drawable = solidShape(size.width, size.height, color)

/**
 * Shows the placeholder in place of an image that could not be loaded.
 */
fun ImageView.showPlaceholder() {
    setImageDrawable(solidShape(width.toFloat(), height.toFloat(), PLACEHOLDER_COLOR))
}
