package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Project
import com.dorderio.core.util.useSuspending
import java.io.File

private suspend fun afterConversionDataLoaded(context: Context) {
    notifyUser(context)
}

/**
 * A document with zero pages yields null rather than a usable result, so callers treat empty files
 * the same as failed loads.
 */
private suspend fun mergedPdfFromProject(context: Context, project: com.dorderio.app.model.Project): PdfDocument? =
    loadPdfDocument(context, File(project.filePath), project.localTitle, project, true)?.takeIf { it.pageCount() > 0 }

/**
 * An empty title and null project are passed because a bare file has neither.
 */
private suspend fun mergedPdfFromFile(context: Context, file: File): PdfDocument? =
    loadPdfDocument(context, file, "", null, true)?.takeIf { it.pageCount() > 0 }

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
private suspend fun PdfDocument.mergeAndClose(pdfs: Collection<PdfDocument>, name: String?): File =
    useSuspending {
        // The first entry of pdfs is dropped on the assumption that it is this document, so it is
        // never merged into itself.
        this@mergeAndClose.mergeWith(pdfs.drop(1).toList(), name ?: "PDF")
    }
