/*
 * Wraps a SharpPicture's picture in a CroppedPictureDrawable whose integer bounds cover the
 * picture's float bounds.
 */
package com.dorderio.app.utilities

import android.graphics.drawable.Drawable
import com.pixplicity.sharp.SharpPicture
import kotlin.math.ceil

fun SharpPicture.cropDrawable(): Drawable =
    CroppedPictureDrawable(picture).apply {
        // The label is needed because a bare bounds inside apply would resolve to the drawable's
        // own bounds.
        val bounds = this@cropDrawable.bounds
        // Right and bottom round up, so a right edge of 10.2 becomes 11 and is not cut off.
        setBounds(bounds.left.toInt(), bounds.top.toInt(), ceil(bounds.right).toInt(), ceil(bounds.bottom).toInt())
    }
