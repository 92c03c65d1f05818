package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences
import com.dorderio.app.network.PdfExportService
import java.io.File

/** A preprocessed PDF is uploaded next, so the export's notification shows the upload. */
fun PdfExportService.onPdfPreprocessed() {
    isUploading = true
}

/**
 * The PDF [file] flattened as asked ([preprocessPdf]), cut down to [pages] when they are given;
 * null when either step fails.
 */
suspend fun Context.prepareFlattenedPdf(
    file: File,
    name: String,
    flattenAnnotations: Boolean,
    flattenRedactions: Boolean,
    flattenForms: Boolean,
    pages: IntArray?,
    forConversion: Boolean,
    prefs: SharedPreferences
): File? {
    val fileName = if (name.endsWith(".pdf", true)) name else "$name.pdf"
    val flattened = preprocessPdf(file, fileName, flattenAnnotations, flattenRedactions, flattenForms, forConversion, prefs)
        ?: return null
    return if (pages == null) flattened else exportPdfPages(flattened, fileName.dropLast(4), null, pages, prefs)
}
