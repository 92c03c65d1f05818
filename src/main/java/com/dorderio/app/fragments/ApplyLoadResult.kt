package com.dorderio.app.fragments

import android.graphics.drawable.Drawable
import com.dorderio.app.model.ScheduledPost
import java.lang.ref.WeakReference

/**
 * If [isValid] and [holder] is still at [position], loads the image of [item] again.
 * Otherwise, if [holder] is still at [position], shows [failureDrawable] if it is still referenced.
 */
internal suspend fun applyLoadResult(
    holder: Schedule.ViewHolder,
    isValid: Boolean,
    position: Int,
    item: ScheduledPost,
    failureDrawable: WeakReference<Drawable>
) {
    // Position is compared when the result arrives because the holder may have been rebound to
    // another item meanwhile.
    if (isValid && holder.dataPosition == position)
        holder.loadImage(position, item, pingOnFailure = false)
    else if (holder.dataPosition == position)
        // If the drawable was already collected, the image view is left unchanged.
        failureDrawable.get()?.let { holder.imageView.setImageDrawable(it) }
}
