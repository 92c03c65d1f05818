/*
 * Handles the result of merging several projects' PDFs. A null file is reported as a failure
 * through the service. A real file is registered as a completed download and opened as a project
 * on the IO dispatcher. A file-downloaded event is then posted on the bus, and the merge is
 * finished.
 */
package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.FileTransferEvent
import com.dorderio.app.model.Project
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.gson
import com.dorderio.core.util.ioDispatcher
import com.dorderio.businesscards.R
import java.io.File
import kotlinx.coroutines.withContext

private class MergedPdfLambda(
    private val projects: List<Project>,
    private val service: PdfMergeService,
    private val intent: Intent,
    private val prefs: SharedPreferences,
) {
    suspend operator fun invoke(mergedPdf: File?) {
        // On null, the failure is tied to the first project's url, so projects must not be empty
        // or first() throws.
        if (mergedPdf == null) {
            service.showFailure(
                intent,
                projects.first().url,
                getStringWithArgs(R.string.failed_to_process_s, "PDF"),
                label = FileAction.CONTACT
            )
        } else {
            val url = withContext(ioDispatcher) {
                UriLambda(service, mergedPdf, prefs)()
            }

            // The event carries finished = false and progress 0 of 100, and its supporting object
            // is the merged file's path serialized as a one-element JSON list.
            BusEvent(
                "cmdFileDownloaded",
                FileTransferEvent(
                    action = "cmdFileDownloaded",
                    projectId = projects.toString(),
                    progress = 0,
                    fileSize = 100,
                    finished = false,
                    success = true,
                    title = "${getStringRes(R.string.finished)}\n${mergedPdf.name}",
                    label = FileAction.OPEN,
                    supportingObject = gson.toJson(listOf(mergedPdf.path), MergedPdfListTypeToken().type)
                )
            ).postDelayed()

            // The merge is keyed by the projects list's toString(), the same string sent as
            // projectId in the event above.
            service.finishMerge(projects.toString(), true)
        }
    }
}
