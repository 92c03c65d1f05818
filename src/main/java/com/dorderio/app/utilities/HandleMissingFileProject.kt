/*
 * Sends a looked-up project either to a missing-file alert or to the callback followed by a cache
 * update.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProjectInCaches

suspend fun handleMissingFileProject(project: Project?, context: Context, originalProject: Project, callback: suspend (Project?) -> Unit) {
    // A null project, or a localCount of zero or below, counts as missing.
    if (project == null || project.localCount <= 0) {
        showMissingFileAlert(context, callback)
    } else {
        // The callback runs before the caches are updated.
        callback(project)
        updateProjectInCaches(context, project)
    }
}
