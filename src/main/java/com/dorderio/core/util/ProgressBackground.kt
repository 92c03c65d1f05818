package com.dorderio.core.util

import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Paints the view's background in the solid colour [color], so that the light default behind a
 * progress indicator does not show through (for example in the dark theme).
 */
fun View.setProgressBackgroundToAvoid(@ColorRes color: Int) {
    setBackgroundColor(ContextCompat.getColor(context, color))
}
