/*
 * Scales the drawable evenly so that it covers the padded content area, leaving any overflow past
 * the right or bottom edge. The scale is recomputed on every frame change and layout.
 */
package com.dorderio.core.view

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet

/**
 * An [ImageView] which scales its [imageMatrix] such that its [drawable] fills the view,
 * cropping the overflow, and keeps to the top left instead of centrally aligning the image.
 */
class TopCropImageView : ImageView {

    constructor(context: Context) : super(context)

    fun updateImageMatrix() {
        if (drawable == null) return
        val m = imageMatrix
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        val intrinsicDrawableWidth = drawable.intrinsicWidth
        val intrinsicDrawableHeight = drawable.intrinsicHeight
        val scale: Float

        // Cross-multiplying compares the two aspect ratios without division. For a 200x100
        // drawable in 100x100 content, 20000 > 10000, so the scale is 100/100 = 1 and the extra
        // width overflows to the right. For 100x200, the width scale gives 1 and the extra height
        // overflows at the bottom.
        if (intrinsicDrawableWidth * contentHeight > intrinsicDrawableHeight * contentWidth) {
            scale = contentHeight / intrinsicDrawableHeight.toFloat()
            // Only a scale is set and no translation, so the image stays anchored at the top left.
            m.setScale(scale, scale)
        } else {
            scale = contentWidth / intrinsicDrawableWidth.toFloat()
            m.setScale(scale, scale)
        }

        imageMatrix = m
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updateImageMatrix()
    }

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        // This runs before super.setFrame, so width and height are still the old frame. onLayout
        // recomputes the scale with the new size.
        updateImageMatrix()
        return super.setFrame(l, t, r, b)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
}
