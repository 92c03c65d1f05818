/*
 * Splits a PdfDocument into files by calling split inside useSuspending, passing the export
 * format, password and flattening options through unchanged.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.useSuspending
import java.io.File

/**
 * Null entries from split are dropped, so the returned array can be shorter than the list split
 * gave back.
 */
suspend inline fun PdfDocument.splitWithPassword(
    pages: IntArray,
    format: ExportFormat,
    newPassword: String?,
    setPassword: Boolean,
    flattenAnnotations: Boolean,
    flattenRedactions: Boolean,
    flattenForms: Boolean
): Array<File> = useSuspending { it.split(pages, format, newPassword, setPassword, flattenAnnotations, flattenRedactions, flattenForms).filterNotNull().toTypedArray() }
