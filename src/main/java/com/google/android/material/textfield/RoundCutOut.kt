package com.google.android.material.textfield

import android.graphics.drawable.Drawable
import android.view.View
import com.google.android.material.shape.MaterialShapeDrawable

/**
 * Gives an edit text's shape background the corner radii of the box of this [TextInputLayout], so
 * the text field's own background follows the box outline. Other drawables come back unchanged.
 */
fun TextInputLayout.roundCutOut(background: Drawable?): Drawable? {
    val shape = background as? MaterialShapeDrawable ?: return background
    val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
    shape.shapeAppearanceModel = shape.shapeAppearanceModel.toBuilder()
        .setTopLeftCornerSize(if (isRtl) boxCornerRadiusTopEnd else boxCornerRadiusTopStart)
        .setTopRightCornerSize(if (isRtl) boxCornerRadiusTopStart else boxCornerRadiusTopEnd)
        .setBottomLeftCornerSize(if (isRtl) boxCornerRadiusBottomEnd else boxCornerRadiusBottomStart)
        .setBottomRightCornerSize(if (isRtl) boxCornerRadiusBottomStart else boxCornerRadiusBottomEnd)
        .build()
    return shape
}
