/*
 * Shows a parsed SVG picture in a holder's image view, skipping the update if the fragment's view
 * is gone or the holder now shows another position.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.util.hasActiveView
import com.pixplicity.sharp.SharpDrawable
import com.pixplicity.sharp.SharpPicture

internal suspend fun applyShape(holder: ElementPicker.ElementViewHolder, position: Int, shape: SharpPicture?) {
    if (holder.recycler?.fragment?.hasActiveView != true || position != holder.dataPosition)
        return

    val imageView = holder.imageView ?: return
    holder.recycler?.cancelImageLoad(imageView)
    SharpDrawable.prepareView(imageView)
    with(imageView) {
        // A null shape clears the image view.
        setImageDrawable(shape?.drawable)
    }
}
