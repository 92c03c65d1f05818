package com.google.android.material.textfield

import android.graphics.drawable.Drawable
import com.google.android.material.shape.MaterialShapeDrawable

/**
 * Gives an edit text's shape background the corner radii of the box of this [TextInputLayout], so
 * the text field's own background follows the box outline. Other drawables come back unchanged.
 */
fun TextInputLayout.roundCutOut(background: Drawable?): Drawable? {
    val shape = background as? MaterialShapeDrawable ?: return background
    shape.shapeAppearanceModel = shape.shapeAppearanceModel.toBuilder()
        .setTopLeftCornerSize(boxCornerRadiusTopStart)
        .setTopRightCornerSize(boxCornerRadiusTopEnd)
        .setBottomLeftCornerSize(boxCornerRadiusBottomStart)
        .setBottomRightCornerSize(boxCornerRadiusBottomEnd)
        .build()
    return shape
}
