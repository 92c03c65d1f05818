/*
 * Reconciles a part with fresh metadata, deleting its file and rebuilding its thumbnail on any
 * mismatch, then either flips its reversed flag and appends it to the list or opens it in the
 * editor.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart
import com.dorderio.core.util.VideoProvider
import com.dorderio.core.util.ioDispatcher
import java.io.File
import kotlinx.coroutines.withContext

internal suspend fun VideoParts.updateReversedPart(metadata: VideoProvider.Companion.VideoMetadata?, part: VideoPart) {
    if (metadata != null && (!part.hasSameDuration(metadata.duration) || metadata.width != part.width || metadata.height != part.height)) {
        if (!part.isReversed) {
            part.duration = metadata.duration
            part.width = metadata.width
            part.height = metadata.height
        }

        withContext(ioDispatcher) {
            File(part.filePath!!).delete()
        }

        part.filePath = null
        part.updateThumbnail(project, !part.isReversed)
    }

    // After a mismatch filePath is null, so in that case only an already reversed part takes the
    // append branch.
    if (part.isReversed || (part.filePath != null && metadata != null)) {
        part.isReversed = !part.isReversed

        add(items.size, part)
        part.updateThumbnail(project, true)
    } else {
        if (activity != null)
            project.openInEditor(activity!!, part)
    }
}
