/*
 * Suspend function object that hands its stored non-null bitmap to the given activity's
 * onBitmapLoaded.
 */
package com.dorderio.app.utilities

import android.graphics.Bitmap

internal class BitmapReplacer(val bitmap: Bitmap) : suspend (CropImageActivity) -> Unit {
    override suspend fun invoke(activity: CropImageActivity) {
        activity.onBitmapLoaded(bitmap)
    }
}
