/*
 * Tints a platform progress bar with the context's accent color when that color differs from
 * originalAccentColor(). Every constructor runs this check; when the two accents are equal, the
 * theme's own tints stay. setColor can also be called directly to tint the bar with any color.
 */
package com.dorderio.core.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.annotation.ColorInt
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.originalAccentColor

open class ProgressBar : android.widget.ProgressBar {

    constructor(context: Context) :
            super(context) { applyWhitelabel(context) }
    constructor(context: Context, attrs: AttributeSet?) :
            super(context, attrs) { applyWhitelabel(context) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) { applyWhitelabel(context) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes) { applyWhitelabel(context) }


    fun applyWhitelabel(ctx: Context) {
        if (isInEditMode)
            return

        val defaultAccent = ctx.originalAccentColor()
        val customAccent = ctx.accentColor()

        if (customAccent != defaultAccent)
            setColor(customAccent)
    }

    fun setColor(@ColorInt color: Int) {
        // One single-color list covers all states, so the indeterminate spinner, the progress and
        // the secondary progress draw in the same color whatever their state.
        val cList = ColorStateList.valueOf(color)
        indeterminateTintList = cList
        progressTintList = cList
        secondaryProgressTintList = cList
    }
}
