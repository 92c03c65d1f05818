package com.dorderio.app.model

import android.content.Context
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.runOnUi
import java.io.File

// region Replace source file

internal suspend fun VideoPart.replaceVideoOrImageResult(
    contextHolder: WeakRefHolder<Context>,
    updatedOverlappingPart: VideoPart?,
    t: Throwable?,
    project: VideoProject,
    wasInvalid: Boolean,
    originalSegments: List<VideoPart>,
    callback: (VideoPart?, Throwable?) -> Unit
) {
    // With no updated part, the error goes to the callback on the UI thread and the project is
    // left unchanged.
    if (updatedOverlappingPart == null) {
        contextHolder.runOnUi {
            callback(null, t)
        }

        return
    }

    // Update part in the project
    project.parts[project.parts.indexOf(this)] = updatedOverlappingPart

    // Delete the obsolete file left by the updated part
    updatedOverlappingPart.obsoleteFilePath?.let {
        File(it).delete()
        updatedOverlappingPart.obsoleteFilePath = null
    }

    // Delete this part's local file if neither this part's original nor the updated part uses it
    if (originalFilePath != null && originalFilePath != filePath && originalFilePath != updatedOverlappingPart.originalFilePath)
        // Relies on filePath being set whenever originalFilePath differs from it.
        File(filePath!!).delete()

    if (wasInvalid)
        project.markDirty(true)

    contextHolder.runOnUi {
        // Segment replacement and the callback run on the UI thread, after the files have been
        // deleted.
        if (wasInvalid)
            project.replaceSegments(originalSegments, replacement = updatedOverlappingPart)
        else
            updatedOverlappingPart.updateInProject(project, true)

        callback(updatedOverlappingPart, null)
    }
}

// endregion
