package com.dorderio.app.utilities

import android.graphics.Bitmap
import android.graphics.Matrix

/** Scales the bitmap to exactly [width] x [height]; the same bitmap when it already has that size. */
fun Bitmap.resizeBitmap(width: Int, height: Int): Bitmap =
    if (width <= 0 || height <= 0 || (width == this.width && height == this.height)) this
    else Bitmap.createScaledBitmap(this, width, height, true)

/** Rotates the bitmap by [orientation] degrees, then mirrors it as asked. */
fun Bitmap.transformBitmap(orientation: Int, flipHorizontally: Boolean, flipVertically: Boolean): Bitmap {
    val matrix = Matrix()
    if (orientation != 0) matrix.postRotate(orientation.toFloat())
    if (flipHorizontally || flipVertically)
        matrix.postScale(if (flipHorizontally) -1f else 1f, if (flipVertically) -1f else 1f)
    if (matrix.isIdentity) return this
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}
