package com.dorderio.app.utilities

import android.graphics.Bitmap

/**
 * A null bitmap is passed through unchanged to onBitmapLoaded.
 */
internal class BitmapApplier(val bitmap: Bitmap?) : suspend (CropImageActivity) -> Unit {
    override suspend fun invoke(activity: CropImageActivity) {
        activity.onBitmapLoaded(bitmap)
    }
}
