/*
 * Runs a PDF export as an upload followed by an export. handleIntent2 first signals that
 * preprocessing is done, but only when a file exists, then processPdfExport uploads without
 * flattening, and the upload callback passes the resulting URL on to exportPdf.
 */
package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.onPdfPreprocessed
import java.io.File

internal suspend fun PdfExportService.handleIntent2(file: File?, newIntent: Intent, project: Project, forConversion: Boolean, url: String, prefs: SharedPreferences) {
    if (file != null)
        onPdfPreprocessed()

    processPdfExport(newIntent, project, forConversion, url, prefs, file)
}

private suspend fun PdfExportService.processPdfExport(intent: Intent, project: Project, forConversion: Boolean, url: String, prefs: SharedPreferences, file: File?) {
    val pid = project.pdfUrl
    // The URL is only passed on when it differs from the project's own
    val collectionId = if (url.isNotEmpty() && url != project.pdfUrl) url else null

    // Flatten is always false on this path. For example, an empty url, or one equal to
    // project.pdfUrl, gives a null collectionId.
    uploadPdf(intent, project, file, pid, false, forConversion, collectionId, prefs) { exportUrl ->
        finishWithResult(intent, project, exportUrl)
    }
}

private fun PdfExportService.finishWithResult(intent: Intent, project: Project, pid: String) {
    exportPdf(intent, pid, project)
}
