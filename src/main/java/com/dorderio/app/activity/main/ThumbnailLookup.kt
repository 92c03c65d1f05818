/*
 * Pairs the project's assembled video file for the extension, kept only when it exists on disk,
 * with its first playable part; the item is cast to VideoProject unconditionally.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.MediaItem
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import java.io.File

internal object ThumbnailLookup {
    internal suspend fun lookup(holder: ProjectViewHolder<*>, item: MediaItem, extension: String): Pair<File?, VideoPart?> {
        val project = item as VideoProject
        val thumbnailFile = project.getAssembledVideoFile(holder.itemView.context, extension).takeIf { it.exists() }
        val thumbnailPart = project.getFirstPlayablePart()
        return Pair(thumbnailFile, thumbnailPart)
    }
}
