/*
 * Recolors a Material floating action button at construction when the context's accentColor()
 * differs from originalAccentColor(). If the button's enabled background tint matches the original
 * accent, the background is rebuilt from the custom accent. When colorOnAccent() also differs from
 * originalColorOnAccent(), the ripple and icon tint are moved to on-accent colors as well. If the
 * background does not match, only an icon tinted with the original accent takes the custom accent.
 * Each replacement keeps the alpha byte of the color it replaces.
 */
package com.dorderio.core.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.colorOnAccent
import com.dorderio.core.base.originalAccentColor
import com.dorderio.core.base.originalColorOnAccent
import com.dorderio.core.util.colorWithAlpha
import com.dorderio.core.util.isSameRgb
import com.dorderio.core.util.setImageTint
import kotlin.jvm.internal.Ref

open class FloatingActionButton : com.google.android.material.floatingactionbutton.FloatingActionButton {

    constructor(context: Context) :
            super(context) { applyWhitelabel(context) }
    constructor(context: Context, attrs: AttributeSet?) :
            super(context, attrs) { applyWhitelabel(context) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) { applyWhitelabel(context) }


    fun applyWhitelabel(ctx: Context) {
        if (isInEditMode)
            // Edit-mode previews keep the colors from XML, and no accent lookup is made.
            return

        val defaultAccent = ctx.originalAccentColor()
        val customAccent = ctx.accentColor()

        if (customAccent != defaultAccent) {
            val backgroundTint = backgroundTintList
            // getColorForState falls back to 0 when no state matches, so this is null only when
            // the button has no background tint list at all.
            val defaultButton = backgroundTint?.getColorForState(ENABLED_STATE_SET, 0)

            if (backgroundTint != null && defaultButton != null && defaultAccent.isSameRgb(defaultButton)) {
                val defaultOnAccent = ctx.originalColorOnAccent()

                val buttonOnAccent = ctx.colorOnAccent()

                // Each entry keeps the alpha of the color it replaces. x ushr 24 and 0xff isolates
                // the top byte of an ARGB int, so a 0x80xxxxxx tint yields 128 and the accent is
                // drawn half transparent. The first entry follows the enabled-state color and the
                // second follows the list's default.
                val enabledBackground = ColorStateList(
                    Button.ENABLED_STATE_LIST,
                    intArrayOf(
                        customAccent.colorWithAlpha(backgroundTint.getColorForState(ENABLED_STATE_SET, defaultButton) ushr 24 and 0xff),
                        customAccent.colorWithAlpha(backgroundTint.defaultColor ushr 24 and 0xff)
                    )
                )

                backgroundTintList = enabledBackground

                // On-accent recoloring runs only in this branch, after the background itself was
                // moved to the custom accent.
                if (buttonOnAccent != defaultOnAccent) {
                    val ripple = rippleColorStateList
                    val defaultRipple = ripple?.getColorForState(ENABLED_STATE_SET, 0)

                    // Only a ripple drawn in the original on-accent color is replaced. The new
                    // list has four entries (pressed, focused, hovered, default), each built from
                    // colorOnAccent() with its old alpha.
                    if (ripple != null && defaultRipple != null && defaultOnAccent.isSameRgb(defaultRipple))
                        setRippleColor(ColorStateList(
                            Button.PRESSED_STATE_LIST,
                            intArrayOf(
                                buttonOnAccent.colorWithAlpha(ripple.getColorForState(PRESSED_STATE_SET, defaultRipple) ushr 24 and 0xff),
                                buttonOnAccent.colorWithAlpha(ripple.getColorForState(FOCUSED_STATE_SET, defaultRipple) ushr 24 and 0xff),
                                buttonOnAccent.colorWithAlpha(ripple.getColorForState(Button.HOVERED_STATE_SET, defaultRipple) ushr 24 and 0xff),
                                buttonOnAccent.colorWithAlpha(ripple.defaultColor ushr 24 and 0xff)
                            )
                        ))

                    val icon = imageTintList?.getColorForState(ENABLED_STATE_SET, 0)

                    if (defaultOnAccent.isSameRgb(icon))
                        setImageTint(buttonOnAccent.colorWithAlpha(icon!! ushr 24 and 0xff))
                }
            } else {
                // When the background is not accent-colored, an icon tinted with the original
                // accent is moved to the custom accent, keeping the icon's alpha.
                val icon = imageTintList?.getColorForState(ENABLED_STATE_SET, 0)

                if (defaultAccent.isSameRgb(icon))
                    setImageTint(customAccent.colorWithAlpha(icon!! ushr 24 and 0xff))
            }
        }
    }

    private companion object {
        private fun Ref.ObjectRef<Int?>.colorsMatch(defaultOnAccent: Int) =
            defaultOnAccent.isSameRgb(element)
    }
}
