/*
 * Changes the thumbnail view only while the holder still shows this position.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement

internal fun updateThumbView(position: Int, holder: Layers.ViewHolder, thumbnail: String, item: EditorElement) {
    if (position == holder.currentPosition) {
        // A data: thumbnail marks the item failed; any other value clears the view and makes it
        // opaque.
        if (thumbnail.startsWith("data:")) {
            item.thumbUrl = "failed"
            holder.setThumbFailed(position, item)
        } else {
            holder.thumbView.alpha = 1f
            holder.thumbView.setImageDrawable(null)
        }
    }
}
