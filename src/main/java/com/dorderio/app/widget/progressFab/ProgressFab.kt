/*
 * Stacks a floating action button inside a circular progress ring over a half-transparent outlined
 * oval. The constructor reads size, color and width attributes into the public fields and only
 * then calls buildViews, which reads those fields once to create and place both children; changing
 * a field later does not resize anything already built. Clicks and the icon are forwarded to the
 * inner button, and setProgressPercent drives the ring.
 */
package com.dorderio.app.widget.progressFab

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.annotation.Px
import androidx.core.content.ContextCompat
import com.dorderio.app.AppStyleables
import com.dorderio.businesscards.R
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.customAccentColor
import com.dorderio.core.base.dpToPixels
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.util.setImageTint
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.progressindicator.CircularProgressIndicator
import kotlin.math.max

class ProgressFab : FrameLayout {
    @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr) {
        with (
            context.theme.obtainStyledAttributes(attrs, AppStyleables.Styleables.ProgressFab, 0, 0)
        ) {
            try {
                // Attribute indices 3, 0, 2, 4 and 1 are read by position; each falls back to the
                // dp default shown, and the color falls back to the custom accent, then the theme
                // accent.
                fabSize = getDimensionPixelSize(3, 60.dpToPixelsInt)
                color = getColor(
                    0,
                    context.customAccentColor ?: context.accentColor)
                strokeWidth = getDimensionPixelSize(2, 2f.dpToPixels.toInt())
                borderWidth = getDimensionPixelSize(4, 3f.dpToPixels.toInt())
                margin = getDimensionPixelSize(1, 2f.dpToPixels.toInt())
            } finally {
                // In finally so the TypedArray is released even if a getter throws.
                recycle()
            }
        }

        elevation = 0f

        buildViews()
    }

    @Px var fabSize: Int = 0
    @ColorInt var color: Int = 0
    @Px var strokeWidth: Int = 0
    @Px var borderWidth: Int = 0
    @Px var margin: Int = 0

    lateinit var fab: FloatingActionButton
        private set

    lateinit var progress: CircularProgressIndicator
        private set

    fun buildViews() {
        // Gap between button and outer edge. With defaults, 2dp + max(2dp, 3dp) = 5dp per side.
        val margins = margin + max(strokeWidth, borderWidth)
        fab = com.dorderio.core.view.FloatingActionButton(context).apply {
            customSize = fabSize
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(margins, margins, margins, margins)
            }
            backgroundTintList = ColorStateList.valueOf(color)
            setImageTint(Color.WHITE)
            setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_next_24dp))
            compatElevation = 0f
            elevation = 0f
        }
        addView(fab)

        progress = CircularProgressIndicator(context).apply {
            trackThickness = strokeWidth
            trackColor = Color.TRANSPARENT
            setIndicatorColor(color)
            indicatorInset = 0
            // Half the thickness gives the indicator rounded ends.
            trackCornerRadius = strokeWidth / 2
            // Ring diameter is button size plus the gap on both sides: 60dp + 2 × 5dp = 70dp with
            // defaults, so the ring encloses the button and its margins.
            indicatorSize = (margins * 2) + fabSize
            elevation = 0f
        }
        addView(progress)

        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // 128 of 255 makes the oval and its border roughly half opaque.
            alpha = 128
            setStroke(borderWidth, color)
        }
    }

    fun setImageDrawable(drawable: Drawable) {
        fab.setImageDrawable(drawable)
    }

    /**
     * The listener goes to the inner button only, so taps on the ring or border outside it are not
     * delivered.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        fab.setOnClickListener(l)
    }

    /**
     * percent is a fraction of progress.max: with max 100, 0.42 gives 42; toInt truncates, so
     * 0.429 also gives 42.
     */
    fun setProgressPercent(percent: Float) {
        progress.setProgressCompat((progress.max * percent).toInt(), true)
    }
}
