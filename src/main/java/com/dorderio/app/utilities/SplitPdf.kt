package com.dorderio.app.utilities

import android.content.Context
import app.pdf.PdfHelperHolder
import com.dorderio.core.util.decrypt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Splits the PDF [file] (opened with the password stored for it) into one PDF per page
 * ("name_1.pdf", ...); empty when it cannot be read.
 */
suspend fun Context.splitPdf(file: File): List<File> = withContext(Dispatchers.IO) {
    if (!awaitPdfLibrary()) return@withContext emptyList()
    val password = userPrefs().getString("prefsKeyPdfPasswordForPath_${file.path}", null).orEmpty().decrypt()
    with(PdfHelperHolder.tool) { getDocument(file, password) }.use { document ->
        val count = document.getPageCount()
        if (count <= 0) emptyList()
        else document.split(IntArray(count) { it }, ExportFormat.PDF, setPassword = false).filterNotNull()
    }
}
