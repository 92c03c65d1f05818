package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import java.io.File

/**
 * The design a PDF named [fileName] was imported as before, so opening the same file again reuses
 * it: first of the pair, null when there is none. The second is whether the file can be handled
 * at all, false once the activity went away meanwhile.
 */
fun Activity.getProjectForFile(fileName: String): Pair<Project?, Boolean> {
    if (isFinishing || isDestroyed) return null to false
    val title = File(fileName).nameWithoutExtension
    val project = Cache.projects.values.asSequence().flatten()
        .firstOrNull { it.isPdf && !it.isLocal && it.serverId != null && it.title == title }
    return project to true
}

/**
 * Opens the PDF [file] in the viewer as a local PDF project; [originalPath] is where the file was
 * picked when the app cannot read it there. Files from this app or [showEditingOptions] false hide
 * the edit button. [onOpened] runs once the viewer was started.
 */
fun ToolbarActivity.openPdfWithOptions(
    file: File,
    via: String,
    isFromThisApp: Boolean,
    originalPath: String? = null,
    showEditingOptions: Boolean = true,
    onOpened: () -> Unit
) {
    val project = Project.createProjectFromUrl(file.path, userPrefs(), file.name, file.path, originalPath)
    openPdf(project, via, hideImport = isFromThisApp || !showEditingOptions)
    onOpened()
}
