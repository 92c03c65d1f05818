/*
 * Turns a finished PDF generation into analytics events, an optional project save and a follow-up
 * action, and deletes the temporary file whenever that action does not run. handleRawPdfResult is
 * the entry point. The private helpers open a project's or a file's PDF only when it has pages,
 * pass merge results to callbacks, and merge documents into a receiver that is closed afterwards.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences
import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.deleteSafely
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.useSuspending
import com.dorderio.core.util.withContextOrNull
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.roundToLong

internal suspend fun handleRawPdfResult(project: Project?, eventPrefix: String, via: String, forceTemporaryProject: Boolean, activity: ToolbarActivity, dismissProgressWhenDone: Boolean, action: (Project) -> Unit, tempFile: File, userPreferences: SharedPreferences) {
    // A null project is logged as a fill_pages_failed event and never reaches the action.
    if (project == null) {
        Analytics.logEvent("$eventPrefix PDF fail", mapOf(
            "via" to via,
            "error" to "fill_pages_failed"
        ))
        tempFile.deleteSafely()
        activity.hideProgress()
    } else {
        val pages = project.pageCount()
        // The size is rounded to whole megabytes, so 2.6 MB is logged as 3; -1 is logged when the
        // lookup gives null.
        val size = withContextOrNull(ioDispatcher()) {
            File(project.filePath()).sizeInMb().roundToLong()
        } ?: -1L
        Analytics.logEvent("$eventPrefix PDF", mapOf(
            "via" to via,
            "pages" to pages.toString(),
            "size_mb" to size.toString()
        ))

        // The project is saved only when it is not forced temporary and the activity is still
        // active, and the save runs on the background dispatcher.
        if (!forceTemporaryProject && activity.isActive)
            withContext(backgroundDispatcher) {
                Project.save(project, activity, userPreferences)
            }

        delay(10)

        // hideProgress's Boolean result decides whether the action runs when progress is
        // dismissed, otherwise isActive does. If the action is skipped, the temp file is deleted
        // instead.
        if (if (dismissProgressWhenDone) activity.hideProgress() else activity.isActive)
            action(project)
        else
            tempFile.deleteSafely()
    }
}

private suspend fun afterConversionDataLoaded(context: Context) {
    notifyUser(context)
}

/**
 * Documents with zero pages become null, so callers handle empty PDFs the same way as PDFs that
 * failed to open.
 */
private suspend fun mergedPdfFromProject(context: Context, project: com.dorderio.app.model.Project): PdfDocument? =
    context.openPdfDocument(File(project.filePath), project.localTitle, project)?.takeIf { it.getPageCount() > 0 }

/**
 * The file is opened with an empty title and no project attached.
 */
private suspend fun mergedPdfFromFile(context: Context, file: File): PdfDocument? =
    context.openPdfDocument(file, "", null)?.takeIf { it.getPageCount() > 0 }

private suspend fun runMergeNullCallback(callback: suspend (File?) -> Unit) {
    callback(null)
}

private suspend fun runMergeCallback(callback: suspend (File?) -> Unit, mergedFile: File) {
    callback(mergedFile)
}

private suspend fun runMergeFilesCallback(callback: suspend (File) -> Unit, output: File) {
    callback(output)
}

// Merges all documents but the first into this one, closing this document afterwards
private suspend fun PdfDocument.mergeAndClose(pdfs: Collection<PdfDocument>, name: String?): File? =
    useSuspending {
        // When name is null, the merged output is named "PDF".
        this@mergeAndClose.mergeWith(pdfs.drop(1).toList(), name ?: "PDF")
    }
