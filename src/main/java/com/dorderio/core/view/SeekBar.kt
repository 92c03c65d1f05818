/*
 * Tints a seek bar with the app's current accent colour, called from each constructor. The track,
 * progress and thumb tints are replaced only when the current accent differs from the original
 * one. Otherwise the theme's own tints stay untouched.
 */
package com.dorderio.core.view

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.originalAccentColor

open class SeekBar : AppCompatSeekBar {

    constructor(context: Context) : super(context) {
        applyTint(context)
    }

    fun applyTint(ctx: Context) {
        if (isInEditMode) return
        
        val origin = ctx.originalAccentColor
        val current = ctx.accentColor

        // When the colours are equal nothing is set, so the themed tint lists are kept.
        if (current != origin) {
            val tint = ColorStateList.valueOf(current)
            indeterminateTintList = tint
            progressTintList = tint
            secondaryProgressTintList = tint
            thumbTintList = tint

            // Tick mark tinting is applied only on API 24 and newer.
            if (Build.VERSION.SDK_INT >= 24)
                tickMarkTintList = tint
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyTint(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyTint(context)
    }
}
