/*
 * Logs a "View PDF" analytics event with the source, page count and rounded file size, then starts
 * ViewerActivity with the project serialized as JSON.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.fileSizeInMb
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.runOnDispatcher

import java.io.File
import kotlin.math.roundToLong

suspend fun Projects.openViewer(project: Project) {
    Analytics.logEvent(
        "View PDF",
        mapOf(
            "via" to via,
            "pages" to project.pageCount.toString(),
            "size_mb" to (runOnDispatcher(ioDispatcher) { fileSizeInMb(File(project.filePath)).roundToLong() } ?: -1L).toString()
        )
    )
    intentFor<ViewerActivity>(Pair("argProject", project.toJson()))?.let { startActivity(it) }
}
