/*
 * Shows a generated thumbnail only if its file was saved; otherwise the item is marked failed and
 * the row reloaded.
 */
package com.dorderio.app.fragments.editor

import android.graphics.Bitmap
import com.dorderio.app.model.EditorElement
import com.dorderio.core.util.backgroundDispatcher
import java.io.File
import kotlinx.coroutines.withContext

internal suspend fun applyGeneratedThumb(position: Int, holder: Layers.ViewHolder, bitmap: Bitmap?, item: EditorElement, thumbFile: File) {
    // Drops the result if the holder has been rebound to another position.
    if (position != holder.currentPosition) return
    if (bitmap != null) {
        val existsAfterSaving = withContext(backgroundDispatcher) { thumbFile.exists() }
        if (existsAfterSaving) {
            // Checked again because the holder may be rebound while the file check suspends.
            if (position == holder.currentPosition)
                holder.showThumb(position, item, thumbFile)
        } else {
            item.thumbUrl = "failed"
            holder.reloadItem(position, item)
        }
    } else {
        item.thumbUrl = "failed"
        holder.reloadItem(position, item)
    }
}
