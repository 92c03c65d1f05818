package com.dorderio.app.model

import android.content.Context

/**
 * Gives [project] its [duration] and stores it, replacing its listed copies. With [downloadEvents]
 * the screens showing it are told of the change too. Fonts are added by the editor when it opens
 * the project, so [addFontsToProjectAndReturnNewOnes] is only accepted as false here.
 */
fun updateProject(
    context: Context?,
    project: Project,
    duration: Long,
    downloadEvents: Boolean = true,
    addFontsToProjectAndReturnNewOnes: Boolean = false
) {
    check(!addFontsToProjectAndReturnNewOnes) { "Fonts are added by the editor" }
    project.duration = duration
    cacheProject(context, project, project.cacheKey, notify = true)
    if (downloadEvents) notifyProjectUpdated(context, project, moveToTop = false)
}
