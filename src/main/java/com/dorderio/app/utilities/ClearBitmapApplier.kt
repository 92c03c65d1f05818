/*
 * Suspend function object that always calls the given activity's onBitmapLoaded with null.
 */
package com.dorderio.app.utilities

internal class ClearBitmapApplier : suspend (CropImageActivity) -> Unit {
    override suspend fun invoke(activity: CropImageActivity) {
        activity.onBitmapLoaded(null)
    }
}
