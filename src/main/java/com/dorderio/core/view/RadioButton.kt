/*
 * A Material radio button that applies state colors when built and refreshes them each time it is
 * attached to a window. It also swaps text colors that match the custom accent.
 */
package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet
import com.dorderio.core.base.customAccentColor
import com.dorderio.core.util.applyStateColors
import com.dorderio.core.util.colorWithAlpha
import com.dorderio.core.util.isSameRgb
import com.dorderio.core.util.refreshStateColors
import com.google.android.material.radiobutton.MaterialRadioButton

open class RadioButton : MaterialRadioButton {

    constructor(context: Context) :
            super(context) { applyStateColors(context) }
    constructor(context: Context, attrs: AttributeSet?) :
            super(context, attrs) { applyStateColors(context) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) { applyStateColors(context) }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        refreshStateColors()
    }

    override fun setTextColor(color: Int) {
        // In edit mode the call returns without setting any text color.
        if (isInEditMode)
            return

        val customAccent = context?.customAccentColor()

        // A null custom accent leaves the color as given. A match is re-applied as the custom
        // accent carrying the alpha byte of the requested color.
        if (customAccent != null && customAccent.isSameRgb(color))
            super.setTextColor(customAccent.colorWithAlpha(color ushr 24 and 0xff))
        else
            super.setTextColor(color)
    }
}
