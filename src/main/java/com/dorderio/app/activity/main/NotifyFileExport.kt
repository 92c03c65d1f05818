/*
 * Passes the project's id, the exported file name and the pending export's string form to
 * FileNotificationService.enqueueFileNotification.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Project
import com.dorderio.app.network.FileNotificationService

fun notifyFileExport(project: Project, nameWithExtension: String, export: DesignEditorActivity.PendingExport) =
    FileNotificationService.enqueueFileNotification(project.projectId, nameWithExtension, export.toString())
