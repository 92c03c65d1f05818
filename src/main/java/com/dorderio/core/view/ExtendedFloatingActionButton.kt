/*
 * Recolours a Material extended FAB so that any tint still using the theme's original accent RGB
 * takes the current accent instead, keeping each state's alpha. Every constructor runs
 * applyThemeTints after super, so the method inspects tints already inflated from XML and styles.
 * The path splits on whether the enabled background is the original accent. If not, the
 * background, stroke, text and icon are rewritten where they use the accent. If so, the background
 * becomes the accent, and the ripple, text and icon move to the new on-accent colour when that
 * also changed.
 */
package com.dorderio.core.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.core.graphics.alpha
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.colorOnAccent
import com.dorderio.core.base.customAccentColor
import com.dorderio.core.base.originalAccentColor
import com.dorderio.core.base.originalColorOnAccent
import com.dorderio.core.util.CustomFont
import com.dorderio.core.util.isSameRgb
import com.dorderio.core.util.withAlpha

open class ExtendedFloatingActionButton : com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton {
    constructor(context: Context) : super(context) {
        applyThemeTints(context)
    }

    /**
     * The fallback font is applied before the edit-mode check, so the layout preview still gets
     * it; only the colour work is skipped there.
     */
    fun applyThemeTints(ctx: Context) {
        CustomFont.applyFallbackFont(this)

        if (isInEditMode)
            return

        val accent = ctx.accentColor()
        val originalAccent = ctx.originalAccentColor()

        if (accent == originalAccent) {
            // Accent colour unchanged, nothing to recolour
        } else {
            val onAccent = ctx.colorOnAccent()

            val backgroundTintList = backgroundTintList
            // The enabled-state background colour, 0 when no entry matches, and null only when
            // there is no tint list.
            val original = backgroundTintList?.getColorForState(ENABLED_STATE_SET, 0)

            // This branch handles a button whose background is absent or not the original accent.
            // The else branch handles an accent-filled background, where both values are known to
            // be non-null.
            if (backgroundTintList == null || original == null || !originalAccent.isSameRgb(original)) {
                // A background that is the accent only when checked, or transparent by default,
                // gets a checked entry in the new accent (keeping the checked alpha) and keeps its
                // enabled colour as the fallback.
                if (backgroundTintList != null && (originalAccent.isSameRgb(backgroundTintList.getColorForState(checkedStateSet, 0)) || backgroundTintList.defaultColor == 0)) {
                    this.backgroundTintList = ColorStateList(checkedTintStates, intArrayOf(accent.withAlpha(backgroundTintList.getColorForState(checkedStateSet, originalAccent).alpha), original ?: accent))
                }

                val strokeColor = strokeColor
                val strokeColorOriginal = strokeColor?.getColorForState(ENABLED_STATE_SET, 0)

                // A stroke that is the original accent when enabled is recoloured in both entries.
                // One that matches only when checked gets a new checked entry and keeps its
                // default colour.
                if (strokeColor != null && strokeColorOriginal != null && originalAccent.isSameRgb(strokeColorOriginal)) {
                    this.strokeColor = ColorStateList(checkedTintStates, intArrayOf(accent.withAlpha(strokeColor.getColorForState(checkedStateSet, strokeColorOriginal).alpha), accent.withAlpha(strokeColor.defaultColor.alpha)))
                } else if (strokeColor != null && strokeColorOriginal != null && originalAccent.isSameRgb(strokeColor.getColorForState(checkedStateSet, strokeColorOriginal))) {
                    this.strokeColor = ColorStateList(checkedTintStates, intArrayOf(accent.withAlpha(strokeColor.getColorForState(checkedStateSet, strokeColorOriginal).alpha), strokeColor.defaultColor))
                }

                val textColors = textColors
                val textColor = textColors?.getColorForState(ENABLED_STATE_SET, 0)

                if (textColor != null && originalAccent.isSameRgb(textColor)) {
                    // This reads this.strokeColor after the stroke step above. A button with a
                    // stroke uses the two-entry enabled layout; one without uses the four
                    // checkable entries.
                    val tintStates =
                        if (this.strokeColor != null)
                            enabledTintStates
                        else
                            checkableTintStates

                    // Each colour pairs by index with the state set of the same position and
                    // copies the alpha that the old list gave that state. For example, enabled
                    // text at alpha 128 becomes the accent at alpha 128.
                    val colors =
                        if (this.strokeColor != null)
                            intArrayOf(
                                accent.withAlpha(textColors.getColorForState(ENABLED_STATE_SET, textColor).alpha),
                                accent.withAlpha(textColors.defaultColor.alpha)
                            )
                        else
                            intArrayOf(
                                accent.withAlpha(textColors.getColorForState(checkableCheckedEnabledStateSet, textColor).alpha),
                                accent.withAlpha(textColors.getColorForState(checkableEnabledStateSet, textColor).alpha),
                                accent.withAlpha(textColors.getColorForState(ENABLED_STATE_SET, textColor).alpha),
                                accent.withAlpha(textColors.defaultColor.alpha)
                            )


                    setTextColor(ColorStateList(tintStates, colors))
                }

                // The new icon tint is a single colour, so any per-state variation in the old list
                // is dropped.
                val iconColor = iconTint?.getColorForState(ENABLED_STATE_SET, 0)

                if (originalAccent.isSameRgb(iconColor))
                    iconTint = ColorStateList.valueOf(accent.withAlpha(iconColor!!.alpha))
            } else {
                val originalOnAccent = ctx.originalColorOnAccent()

                this.backgroundTintList = ColorStateList(enabledTintStates, intArrayOf(accent.withAlpha(backgroundTintList.getColorForState(ENABLED_STATE_SET, original).alpha), accent.withAlpha(backgroundTintList.defaultColor.alpha)))

                // Ripple, text and icon change only when the on-accent colour differs too, and
                // only where they still carry the original on-accent RGB.
                if (onAccent != originalOnAccent) {
                    val rippleColor = rippleColor
                    val original = rippleColor?.getColorForState(ENABLED_STATE_SET, 0)

                    if (rippleColor != null && original != null && originalOnAccent.isSameRgb(original))
                        // The colours follow the tintStates order: pressed, focused, hovered, then
                        // the fallback.
                        this.rippleColor = ColorStateList(tintStates, intArrayOf(onAccent.withAlpha(rippleColor.getColorForState(PRESSED_STATE_SET, original).alpha), onAccent.withAlpha(rippleColor.getColorForState(FOCUSED_STATE_SET, original).alpha), onAccent.withAlpha(rippleColor.getColorForState(hoveredStateSet, original).alpha), onAccent.withAlpha(rippleColor.defaultColor.alpha)))

                    val textColors = textColors
                    val originalText = textColors?.getColorForState(ENABLED_STATE_SET, 0)

                    if (originalText != null && originalOnAccent.isSameRgb(originalText))
                        setTextColor(ColorStateList(enabledTintStates, intArrayOf(onAccent.withAlpha(textColors.getColorForState(ENABLED_STATE_SET, originalText).alpha), onAccent.withAlpha(textColors.defaultColor.alpha))))

                    val iconColor = iconTint?.getColorForState(ENABLED_STATE_SET, 0)

                    if (originalOnAccent.isSameRgb(iconColor))
                        iconTint = ColorStateList.valueOf(onAccent.withAlpha(iconColor!!.alpha))
                }
            }
        }
    }

    /**
     * In edit mode the call returns without reaching super. Otherwise, a colour whose RGB matches
     * the custom accent is set as the custom accent with the caller's alpha, and any other colour
     * passes through unchanged.
     */
    override fun setTextColor(color: Int) {
        if (isInEditMode)
            return

        val textColor = context?.customAccentColor()?.toInt()

        if (textColor != null && textColor.isSameRgb(color))
            super.setTextColor(textColor.withAlpha(color.alpha))
        else
            super.setTextColor(color)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyThemeTints(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyThemeTints(context)
    }
    /**
     * ColorStateList uses the first state set that the view's state contains. So the lists put
     * specific sets first and end with the empty set, which matches any state.
     */
    companion object {
        private val emptyStateSet = IntArray(0)
        val hoveredStateSet = intArrayOf(android.R.attr.state_hovered)
        val checkedStateSet = intArrayOf(android.R.attr.state_checked)
        val checkableCheckedEnabledStateSet = intArrayOf(android.R.attr.state_checkable, android.R.attr.state_checked, android.R.attr.state_enabled)
        val checkableEnabledStateSet = intArrayOf(android.R.attr.state_checkable, android.R.attr.state_enabled)
        val tintStates = arrayOf(PRESSED_STATE_SET, FOCUSED_STATE_SET, hoveredStateSet, emptyStateSet)
        val enabledTintStates = arrayOf(ENABLED_STATE_SET, emptyStateSet)
        val checkedTintStates = arrayOf(checkedStateSet, emptyStateSet)
        /**
         * A checkable, checked, enabled button matches the first set. Once unchecked, it falls to
         * the second set, and a non-checkable enabled button reaches the third.
         */
        val checkableTintStates = arrayOf(checkableCheckedEnabledStateSet, checkableEnabledStateSet, ENABLED_STATE_SET, emptyStateSet)
    }
}
