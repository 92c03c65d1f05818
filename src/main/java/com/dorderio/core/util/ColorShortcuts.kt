package com.dorderio.core.util

import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

/** This colour with its alpha replaced by [alpha], from 0 (transparent) to 255 (opaque). */
@ColorInt
fun @receiver:ColorInt Int.withAlpha(alpha: Int): Int = ColorUtils.setAlphaComponent(this, alpha.coerceIn(0, 255))

@JvmName("withAlphaOf")
@ColorInt
fun withAlpha(@ColorInt color: Int, alpha: Int): Int = color.withAlpha(alpha)

/** The hue, saturation and value of this colour. */
fun @receiver:ColorInt Int.toHsv(): FloatArray = FloatArray(3).also { Color.colorToHSV(this, it) }

/** A tinted copy of this drawable. */
fun Drawable?.tinted(@ColorInt color: Int): Drawable? = tintDrawable(color)
