/*
 * Preprocesses a PDF through a weak reference to the service, with annotations, redactions and
 * forms all flattened by the same flag. Then, through withReference, it continues in
 * handleIntent3Preprocessed with the result.
 */
package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.preprocessPdf
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.ref
import com.dorderio.core.util.withReference
import java.io.File

internal suspend fun handleIntent3Async(
    it: WeakRefHolder<PdfExportService>,
    project: Project,
    file: File,
    flatten: Boolean,
    forConversion: Boolean,
    prefs: SharedPreferences,
    intent: Intent,
    url: String
) {
    // inputFile is null if the service reference has already been cleared.
    val inputFile = it.ref.get()?.preprocessPdf(
        file,
        project.pdfFileName,
        flattenAnnotations = flatten,
        flattenRedactions = flatten,
        flattenForms = flatten,
        forConversion = forConversion,
        prefs = prefs
    )

    withReference(it) { service ->
        service.handleIntent3Preprocessed(inputFile, intent, project, flatten, forConversion, url, prefs)
    }
}
