package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media

/**
 * Throws ClassCastException unless item is a Media, and clears justCreated before any reload.
 */
private suspend fun onImageLoaded(holder: ElementPicker.ElementViewHolder, isStillBound: Boolean, item: Licenseable, position: Int,
                                  withUrl: String?, version: Licenseable.Version) {
    // Clear the just-created flags, then reload the image if the holder still shows this position
    (item as Media).justCreated = false
    item.asset?.justCreated = false

    // Skips the reload when the holder was rebound to another position while loading.
    if (position == holder.dataPosition && isStillBound)
        holder.loadImage(withUrl, version, item, position, false)
}
