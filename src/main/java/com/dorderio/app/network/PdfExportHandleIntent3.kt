/*
 * Decides whether a PDF must be preprocessed again before upload, then uploads it and finishes the
 * export. handleIntent3 compares the flatten flag stored for the url with the requested one. When
 * they differ and a file exists, it moves to handleIntent3Async on a background dispatcher.
 * Otherwise it calls processPdf directly, whose upload callback stores the serialized project in
 * the intent before calling exportPdf.
 */
package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.model.Project
import com.dorderio.core.base.getBoolean
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.serialize
import java.io.File

internal suspend fun PdfExportService.processPdf(intent: Intent, project: Project, flatten: Boolean, forConversion: Boolean, url: String, prefs: SharedPreferences, file: File?) {
    var pid = project.pdfUrl
    val inputFile = file

    uploadPdf(intent, project, inputFile, pid, flatten, forConversion, url, prefs) { cid ->
        putProjectAndFinish(intent, project, cid)
    }
}

private fun PdfExportService.putProjectAndFinish(intent: Intent, project: Project, pid: String) {
    // The project travels with the intent as a serialized string under "argProject".
    intent.putExtra("argProject", serialize(project))

    exportPdf(intent, pid, project)
}

internal suspend fun PdfExportService.handleIntent3(file: File?, prefs: SharedPreferences, flatten: Boolean, project: Project, forConversion: Boolean, intent: Intent, url: String) {
    if (file != null) {
        val lastPageInclusions = prefs.getBoolean("prefsKeyPdfFlattenedForUrl_$url")

        // The file is preprocessed again when its stored flatten state differs
        if (lastPageInclusions != flatten) {
            doAsync(dispatcher = backgroundDispatcher) {
                handleIntent3Async(this, project, file, flatten, forConversion, prefs, intent, url)
            }

            // Returning here stops processPdf from running at once, because the async path reaches
            // it later through handleIntent3Preprocessed.
            return
        }
    }

    processPdf(intent, project, flatten, forConversion, url, prefs, file)
}
