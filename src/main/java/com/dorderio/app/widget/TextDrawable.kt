/*
 * Draws a short text centered in a filled circle, optionally followed by a second drawable to its
 * right, or draws the text alone and left-aligned when there is no circle paint. Text bounds are
 * measured once in init and used both for drawing offsets and for the intrinsic size, which also
 * becomes the initial bounds. State changes recolor the text and circle paints from their color
 * state lists and are forwarded to the extra drawable.
 */
package com.dorderio.app.widget

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * A simple [Drawable] for drawing a [circleColor] circle with input [text].
 *
 * Optionally add an [extraDrawable].
 */
class TextDrawable(
    val text: String,
    val textColor: ColorStateList,
    val size: Float,
    val circleColor: ColorStateList? = null,
    val radius: Float = size,
    val margin: Float = 0f,
    val extraDrawable: Drawable? = null,
    val extraDrawableMargin: Float = radius / 5
) : Drawable() {
    /**
     * Wraps plain color ints in single-color ColorStateLists, so state changes never alter those
     * colors.
     */
    constructor(
        text: String,
        textColor: Int,
        size: Float,
        circleColor: Int? = null,
        radius: Float = size,
        margin: Float = 0f,
        extraDrawable: Drawable? = null,
        extraDrawableMargin: Float = radius / 5
    ) : this(text, ColorStateList.valueOf(textColor), size, circleColor?.let { ColorStateList.valueOf(it) }, radius, margin, extraDrawable, extraDrawableMargin)

    /**
     * Null when there is no circle color or the radius is not positive. That null also selects
     * left-aligned text and the plain-text draw path.
     */
    private val circlePaint = circleColor?.takeIf { radius > 0 }?.let {
        Paint().apply {
            color = it.defaultColor
            isAntiAlias = true
            style = Paint.Style.FILL
        }
    }

    private val textPaint: Paint = Paint().apply {
        this.color = textColor.defaultColor
        this.textSize = size
        isAntiAlias = true
        isFakeBoldText = true
        style = Paint.Style.FILL
        // Center alignment lets draw place the text at x 0 after translating to the circle's
        // center.
        textAlign = if (circlePaint != null) Paint.Align.CENTER else Paint.Align.LEFT
    }

    private val textWidth: Int

    private val textHeight: Int

    private val textCenterY: Float

    init {
        // The extra drawable gets its intrinsic size at the origin; draw positions it by
        // translating the canvas.
        extraDrawable?.setBounds(0, 0, extraDrawable.intrinsicWidth, extraDrawable.intrinsicHeight)

        val bounds = Rect()
        textPaint.getTextBounds(text, 0, text.length, bounds)

        textWidth = bounds.width()
        textHeight = bounds.height()
        // Text bounds are relative to the baseline, so the top is negative and exactCenterY is
        // usually negative too; draw subtracts it to center the glyphs vertically.
        textCenterY = bounds.exactCenterY()

        // Ensure getIntrinsicWidth/Height are estimated correctly as full bounds
        setBounds(0, 0, intrinsicWidth, intrinsicHeight)
    }

    override fun draw(canvas: Canvas) {
        if (circlePaint != null) {
            val yCenter = bounds.exactCenterY()

            canvas.save()
            // Moves x to the circle center and y to the circle top, so the circle's center is at
            // (0, radius). For example, margin 4, radius 10 and a bounds center of 20 move the
            // origin to (14, 10).
            canvas.translate(margin + radius, yCenter - radius)
            canvas.drawCircle(0f, radius, radius, circlePaint)
            // A baseline at radius minus textCenterY puts the middle of the glyphs on the circle
            // center: radius 10 and textCenterY -6 give baseline y 16.
            canvas.drawText(text, 0f, radius - textCenterY, textPaint)

            canvas.restore()

            extraDrawable?.let {
                canvas.save()
                // Starts after the full diameter plus extraDrawableMargin, and is vertically
                // centered on the bounds center.
                canvas.translate(margin + radius * 2 + extraDrawableMargin, yCenter - it.intrinsicHeight / 2f)
                it.draw(canvas)
                canvas.restore()
            }
        } else {
            if (margin != 0f) {
                canvas.save()
                canvas.translate(margin, 0f)
            }

            canvas.drawText(text, 0f, 0f, textPaint)

            if (margin != 0f)
                canvas.restore()
        }
    }

    override fun getIntrinsicWidth() = (
        margin + when {
            // Example: margin 2, radius 10, extraDrawableMargin 2 and an extra drawable 16 wide
            // give 2 + 20 + 2 + 16 = 40.
            circleColor != null && extraDrawable != null -> radius * 2 + extraDrawableMargin + extraDrawable.intrinsicWidth
            circleColor != null -> radius * 2
            else -> textWidth.toFloat()
        }
    ).toInt()

    override fun getIntrinsicHeight() =
        when {
            // The extra drawable's height wins only when it is taller than the circle's diameter;
            // otherwise the diameter is used, truncated to Int. Margin is never added to the
            // height.
            circleColor != null && extraDrawable != null && extraDrawable.intrinsicHeight / 2f > radius -> extraDrawable.intrinsicHeight
            circleColor != null -> (radius * 2).toInt()
            else -> textHeight
        }

    override fun onStateChange(state: IntArray): Boolean {
        var stateChanged = false

        // Falls back to the default color when no entry matches the state.
        val textColor = textColor.getColorForState(state, textColor.defaultColor)

        if (textColor != textPaint.color) {
            stateChanged = true
            textPaint.color = textColor
        }

        circlePaint?.let {
            circleColor?.getColorForState(state, circleColor.defaultColor)?.let { circleColor ->
                if (circleColor != it.color) {
                    stateChanged = true
                    it.color = circleColor
                }
            }
        }

        // True tells the Drawable framework that the appearance changed and a redraw is needed.
        return stateChanged
    }

    @Deprecated(
        "Overrides deprecated member in 'android.graphics.drawable.Drawable'.",
        ReplaceWith("PixelFormat.TRANSLUCENT", "android.graphics.PixelFormat")
    )
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    /**
     * Alpha and the color filter affect only the text paint, not the circle or the extra drawable.
     */
    override fun setAlpha(alpha: Int) {
        textPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        textPaint.colorFilter = colorFilter
    }

    override fun setState(stateSet: IntArray): Boolean {
        // The extra drawable is updated first so that short-circuit evaluation of || cannot skip
        // it when super reports a change.
        val extraDrawableChanged = extraDrawable?.setState(stateSet) == true
        return super.setState(stateSet) || extraDrawableChanged
    }
}
