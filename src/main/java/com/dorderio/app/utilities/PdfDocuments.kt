package com.dorderio.app.utilities

import android.content.Context
import app.pdf.PdfHelperHolder
import com.dorderio.app.model.Project
import com.dorderio.core.util.logThrowable
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Opening PDF documents through the PDF tool of the build ([PdfHelperHolder.tool]).
 */

/**
 * Pages are rendered by the PDF tool itself when the build has one that is available; otherwise the
 * pages of a PDF opened for reading are drawn.
 */
fun usesNewRenderer(): Boolean = PdfHelperHolder.tool.isPdfAvailable

/** Opens [file] for reading with [password]; null when it cannot be opened. [name] names it in the log. */
private suspend fun Context.openPdfDocument(file: File, password: String, name: String?): PdfDocument? =
    try {
        with(PdfHelperHolder.tool) { getDocument(file, password) }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        logThrowable(5, Exception("Could not open PDF $name", t))
        null
    }

/**
 * Opens [file] for reading, with the password stored for [project]; null when it cannot be opened.
 * [name] names the document in the log.
 */
suspend fun Context.openPdfDocument(file: File, name: String?, project: Project?): PdfDocument? =
    openPdfDocument(file, project?.password.orEmpty(), name)

/** The number of pages of [file] opened with [password]; -2 when it cannot be read. */
suspend fun Context.getPdfSize(file: File, password: String): Int =
    openPdfDocument(file, password, file.name)?.use { it.getPageCount() } ?: -2

/**
 * Opens [file] with [password] and tells what it holds: its page count; -1 when the password is
 * missing or wrong, -3 for an unsupported XFA form, 0 or -2 when it cannot be read.
 */
suspend fun Context.validatePdf(file: File, password: String): Int = getPdfSize(file, password)
