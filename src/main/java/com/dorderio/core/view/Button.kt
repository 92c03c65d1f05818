/*
 * A Material button that applies the app appearance in each constructor and swaps text colors that
 * match the custom accent by RGB for that accent, keeping the requested alpha. The companion holds
 * state sets and ordered lists of them. Each list goes from most specific to least and ends with
 * the empty set, which matches any state.
 */
package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet
import com.dorderio.core.base.customAccentColor
import com.dorderio.core.util.applyAppearance
import com.dorderio.core.util.isSameRgb
import com.dorderio.core.util.withAlpha
import com.google.android.material.button.MaterialButton

open class Button : MaterialButton {
    constructor(context: Context) : super(context) { applyAppearance(context) }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { applyAppearance(context) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) { applyAppearance(context) }

    /**
     * In layout preview (edit mode) no text color is set at all.
     */
    override fun setTextColor(color: Int) {
        if (!isInEditMode) {
            // Takes the alpha byte of the ARGB value: for 0x80FF0000 this gives 0x80, and an
            // accent matching that RGB is set with alpha 0x80.
            val intensity = color ushr 24 and 255
            val accent = context?.customAccentColor
            if (accent != null && isSameRgb(accent, color))
                super.setTextColor(accent.withAlpha(intensity))
            else
                super.setTextColor(color)
        }
    }

    companion object {
        /**
         * Hovered and checked sets are built here; the enabled, focused and pressed sets are taken
         * from android.widget.Button.
         */
        val HOVERED_STATE_SET = intArrayOf(android.R.attr.state_hovered)
        val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
        val CHECKABLE_CHECKED_ENABLED_STATE_SET = intArrayOf(
            android.R.attr.state_checkable, android.R.attr.state_checked, android.R.attr.state_enabled
        )
        val CHECKABLE_ENABLED_STATE_SET = intArrayOf(
            android.R.attr.state_checkable, android.R.attr.state_enabled
        )

        /**
         * Matches every state, so it comes last in each list as the fallback.
         */
        val EMPTY_STATE_SET = intArrayOf()
        val ENABLED_STATE_SET = android.widget.Button.ENABLED_STATE_SET
        val FOCUSED_STATE_SET = android.widget.Button.FOCUSED_STATE_SET
        val PRESSED_STATE_SET = android.widget.Button.PRESSED_STATE_SET

        /**
         * Pressed is checked before focused, then hovered, then the default.
         */
        val PRESSED_STATE_LIST = arrayOf(
            PRESSED_STATE_SET,
            FOCUSED_STATE_SET,
            HOVERED_STATE_SET,
            EMPTY_STATE_SET
        )

        val ENABLED_STATE_LIST = arrayOf(
            ENABLED_STATE_SET,
            EMPTY_STATE_SET
        )

        val CHECKED_STATE_LIST = arrayOf(
            CHECKED_STATE_SET,
            ENABLED_STATE_SET,
            EMPTY_STATE_SET
        )

        /**
         * Checked comes before unchecked, with both requiring checkable and enabled, then plain
         * enabled, then the default.
         */
        val CHECKABLE_STATE_LIST = arrayOf(
            CHECKABLE_CHECKED_ENABLED_STATE_SET,
            CHECKABLE_ENABLED_STATE_SET,
            ENABLED_STATE_SET,
            EMPTY_STATE_SET
        )
    }
}
