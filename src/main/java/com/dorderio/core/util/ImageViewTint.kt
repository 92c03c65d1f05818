package com.dorderio.core.util

import android.widget.ImageView
import androidx.annotation.ColorInt

/** Fills the view behind its image with [color], e.g. to show a plain colour where there is no image. */
fun ImageView.tint(@ColorInt color: Int) = setBackgroundColor(color)
