package com.dorderio.app.fragments.editor

import com.dorderio.core.util.hasActiveView
import com.pixplicity.sharp.SharpDrawable as b_2
import com.pixplicity.sharp.SharpPicture as c_2

/**
 * Checked after the suspend point, so a late shape never overwrites a holder reused for another
 * row.
 */
internal suspend fun applyShape(holder: ElementPicker.ElementViewHolder, position: Int, shape: c_2?) {
    if (holder.recycler?.fragment?.hasActiveView != true || position != holder.dataPosition)
        return

    // Cancels any pending image request first so it cannot replace the shape drawable afterwards.
    val imageView = holder.imageView ?: return
    holder.recycler?.cancelImageLoad(imageView)
    b_2.prepareView(imageView)
    with(imageView) {
        setImageDrawable(shape?.drawable)
    }
}
