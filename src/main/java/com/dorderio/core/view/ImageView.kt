/*
 * Recolors an AppCompat image view from the original accent to the context's accent color each
 * time it is built or given a new background. It checks the background tint, then a ShapeDrawable
 * paint color, then a GradientDrawable fill, and recolors the first one that matches the original
 * accent. A stroke width read from whitelabelStrokeWidth is drawn in the custom accent. An image
 * tint in the original on-accent color moves to colorOnAccent() only after a background was
 * recolored; otherwise an accent-tinted image takes the custom accent. setBackgroundColor and
 * setBackground share a flag so that one color change triggers only one pass.
 */
package com.dorderio.core.view

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.os.Build
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.colorOnAccent
import com.dorderio.core.base.originalAccentColor
import com.dorderio.core.base.originalColorOnAccent
import com.dorderio.core.util.colorWithAlpha
import com.dorderio.core.util.isSameRgb
import com.dorderio.core.util.setBackgroundTint
import com.dorderio.core.util.setImageTint
import com.dorderio.businesscards.R

open class ImageView : AppCompatImageView {

    constructor(context: Context) :
            super(context) { applyWhitelabel(context) }
    constructor(context: Context, attrs: AttributeSet?) :
            super(context, attrs) { readStyleAttributes(attrs); applyWhitelabel(context) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) { readStyleAttributes(attrs, defStyleAttr); applyWhitelabel(context) }


    /**
     * Pixel width of the accent stroke set on a GradientDrawable background; 0 means no stroke is
     * applied.
     */
    var strokeWidth = 0


    private fun applyWhitelabel(ctx: Context = context) {
        if (isInEditMode)
            return

        val defaultAccent = ctx.originalAccentColor()
        val customAccent = ctx.accentColor()

        if (customAccent != defaultAccent) {
            if (strokeWidth > 0f)
                (background as? GradientDrawable)?.setStroke(strokeWidth, customAccent)

            if (defaultAccent.isSameRgb(backgroundTintList?.defaultColor))
                setBackgroundTint(customAccent)
            else {
                val background = background as? ShapeDrawable
                val defaultBackground = background?.paint?.color

                // mutate() gives this view its own drawable state, so changing the paint does not
                // alter other views that share the same resource drawable.
                if (defaultAccent.isSameRgb(defaultBackground))
                    (this.background.mutate() as ShapeDrawable).paint.color = customAccent
                else {
                    // a recolored gradient fill still goes on to the on-accent check below
                    var fillRecolored = false

                    // GradientDrawable.getColor() exists only from API 24, hence the version
                    // check; on older versions only the image-tint fallback below can run.
                    if (Build.VERSION.SDK_INT > 23) {
                        val defaultFill = (this.background as? GradientDrawable)?.color?.defaultColor

                        if (defaultAccent.isSameRgb(defaultFill)) {
                            val background = this.background.mutate() as GradientDrawable

                            // Rebuilds the fill from the custom accent, keeping the alpha byte of
                            // the old fill's default color.
                            background.color!!.apply {
                                background.setColor(customAccent.colorWithAlpha(defaultColor ushr 24 and 0xff))
                            }

                            fillRecolored = true
                        }
                    }

                    // With no background recolored, the method returns here, so the on-accent step
                    // below runs only after one of the recolors above.
                    if (!fillRecolored) {
                        if (defaultAccent.isSameRgb(imageTintList?.defaultColor))
                            setImageTint(customAccent.colorWithAlpha(defaultAccent ushr 24 and 0xff))

                        return
                    }
                }
            }

            val defaultOnAccent = ctx.originalColorOnAccent()
            val customOnAccent = ctx.colorOnAccent()

            if (customOnAccent != defaultOnAccent) {
                if (defaultOnAccent.isSameRgb(imageTintList?.defaultColor))
                    setImageTint(customOnAccent)
            }
        }
    }

    /**
     * Set by setBackgroundColor so that the setBackground call it triggers does not run
     * applyWhitelabel a second time.
     */
    private var skipNextBackground = false

    private fun readStyleAttributes(attrs: AttributeSet?, defStyleAttr: Int = 0) {
        if (attrs != null) {
            // Attributes are resolved against defStyleAttr. The one-argument constructor never
            // calls this method, so strokeWidth stays 0 for views created that way.
            val a = context.obtainStyledAttributes(attrs, R.styleable.ImageView, defStyleAttr, 0)

            if (a.hasValue(R.styleable.ImageView_whitelabelStrokeWidth))
                strokeWidth = a.getDimensionPixelSize(R.styleable.ImageView_whitelabelStrokeWidth, 0)

            a.recycle()
        }
    }

    override fun setBackground(background: Drawable?) {
        super.setBackground(background)

        if (skipNextBackground)
            skipNextBackground = false
        else
            applyWhitelabel()
    }

    override fun setBackgroundColor(color: Int) {
        // View.setBackgroundColor installs a new ColorDrawable through setBackground only when the
        // current background is not one. Otherwise it recolors the existing drawable without
        // calling setBackground, and setting the flag in that case would swallow the next real
        // setBackground.
        if (background !is ColorDrawable)
            skipNextBackground = true

        super.setBackgroundColor(color)
    }
}
