package com.dorderio.app.utilities

import android.content.Context
import app.pdf.PdfHelperHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Splits the PDF [file] into one PDF per page ("name_1.pdf", ...); empty when it cannot be read. */
suspend fun Context.splitPdf(file: File): List<File> = withContext(Dispatchers.IO) {
    if (!awaitPdfLibrary()) return@withContext emptyList()
    with(PdfHelperHolder.tool) { getDocument(file, "") }.use { document ->
        val count = document.getPageCount()
        if (count <= 0) emptyList()
        else document.split(IntArray(count) { it }, ExportFormat.PDF, setPassword = false).filterNotNull()
    }
}
