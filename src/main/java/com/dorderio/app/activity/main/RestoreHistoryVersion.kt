/*
 * Reads a page's cached SVG file and passes it to restoreHistoryVersionCallback through the weakly
 * held activity, logging a warning if reading or restoring fails.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ProjectPage
import com.dorderio.core.util.LoggingManager
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.readString
import com.dorderio.core.util.withReferent

import java.io.FileInputStream
import java.util.concurrent.CancellationException

suspend fun restoreHistoryVersion(
    holder: WeakRefHolder<DesignEditorActivity>,
    page: ProjectPage,
    version: Int,
    activity: DesignEditorActivity
) {
    try {
        val svg = FileInputStream(page.cachedSvgFile).readString()
        holder.withReferent { restoreHistoryVersionCallback(version, activity, svg, page) }
    } catch (t: Throwable) {
        // Cancellation is rethrown so the coroutine still stops and is not logged as a failed
        // restore.
        if (t is CancellationException)
            throw t

        val message = "Unable to restore version $version for project ${activity.currentProject()} (ID ${activity.projectId}) and design ${page.pageId}"
        LoggingManager.warn(Exception(message, t))
    }
}
