/*
 * Builds a flattened copy of a project PDF in the calling coroutine, then passes the outcome to
 * handleIntent2 inside runOnUi, together with the intent, project and url.
 */
package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.prepareFlattenedPdf
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.ref
import com.dorderio.core.util.runOnUi
import java.io.File

suspend fun WeakRefHolder<PdfExportService>.handleIntentPdf(
    project: Project,
    file: File,
    flattenAnnotations: Boolean,
    flattenRedactions: Boolean,
    flattenForms: Boolean,
    pages: IntArray?,
    forConversion: Boolean,
    prefs: SharedPreferences,
    newIntent: Intent,
    url: String
) {
    // If the service reference has already been cleared, fileToUse is null, and handleIntent2
    // still receives that null.
    val fileToUse = ref.get()?.prepareFlattenedPdf(file, project.sanitizedTitle, flattenAnnotations = flattenAnnotations, flattenRedactions = flattenRedactions, flattenForms = flattenForms, pages = pages, forConversion = forConversion, prefs = prefs)

    runOnUi {
        handleIntent2(fileToUse, newIntent, project, forConversion, url, prefs)
    }
}
