/*
 * A Material checkbox that applies the default style in every constructor and applies refreshStyle
 * again each time it is attached to a window. Text colors that match the custom accent by RGB are
 * replaced with that accent, keeping their alpha.
 */
package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet
import com.dorderio.core.base.customAccentColor
import com.dorderio.core.util.applyDefaultStyle
import com.dorderio.core.util.isSameRgb
import com.dorderio.core.util.refreshStyle
import com.dorderio.core.util.withAlpha
import com.google.android.material.checkbox.MaterialCheckBox

open class CheckBox : MaterialCheckBox {
    constructor(context: Context) : super(context) { applyDefaultStyle(context) }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { applyDefaultStyle(context) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) { applyDefaultStyle(context) }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Called after super so the style is refreshed on every attach, not only at construction.
        refreshStyle()
    }

    override fun setTextColor(color: Int) {
        // In edit mode no text color is set.
        if (!isInEditMode) {
            // Alpha byte of the ARGB color: 0x40000000 ushr 24 gives 0x40, which is passed to
            // withAlpha.
            val intensity = color ushr 24 and 255
            val accent = context?.customAccentColor
            if (accent != null && isSameRgb(accent, color))
                super.setTextColor(accent.withAlpha(intensity))
            else
                super.setTextColor(color)
        }
    }
}
