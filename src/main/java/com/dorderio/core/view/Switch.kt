package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet
import com.dorderio.core.base.customAccentColor
import com.dorderio.core.util.applyTintIfNeeded
import com.dorderio.core.util.applyTintOnAttach
import com.dorderio.core.util.applyTintWithAlpha
import com.dorderio.core.util.isSameRgb
import com.dorderio.core.util.withAlpha
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * A wrapper to update the [com.google.android.material.switchmaterial.R.attr.thumbTint]
 */
open class Switch : SwitchMaterial {

    constructor(context: Context) : super(context) { applyWhitelabel(context) }

    private fun applyWhitelabel(ctx: Context) {
        // The track is retinted only when the thumb tint was actually applied, so the two stay
        // consistent.
        if (applyTintIfNeeded(ctx, thumbTintList) { thumbTintList = it }) {
            applyTrackWhitelabel(ctx)
        }
    }

    /**
     * Tints the track from the whitelabel colors.
     *
     * @param ctx The [context][Context] with which to resolve the whitelabel (if any)
     */
    fun applyTrackWhitelabel(ctx: Context = context) =
        applyTintWithAlpha(ctx, .54f, trackTintList) { trackTintList = it }

    /**
     * Applies the thumb tint again once attached, then the track tint.
     *
     * @see [applyTintIfNeeded]
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The thumb is tinted again on attach, and the track follows only if that succeeded.
        if (applyTintOnAttach(tintList = thumbTintList) { thumbTintList = it })
            applyTrackWhitelabel()
    }

    override fun setTextColor(color: Int) {
        context?.customAccentColor?.let {
            // A color whose RGB matches the accent is replaced by the custom accent. The caller's
            // alpha byte is kept, for example 0x80xxxxxx keeps alpha 0x80.
            if (it.isSameRgb(color))
                return super.setTextColor(it.withAlpha(color ushr 24))
        }

        super.setTextColor(color)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyWhitelabel(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyWhitelabel(context)
    }
}
