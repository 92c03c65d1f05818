package com.dorderio.app.utilities

import android.graphics.Bitmap

/**
 * A null bitmap is passed through unchanged to applyBitmap.
 */
internal class BitmapApplier(val bitmap: Bitmap?) : suspend (CropImageActivity) -> Unit {
    override suspend fun invoke(activity: CropImageActivity) {
        CropImageActivity.applyBitmap(activity, bitmap)
    }
}
