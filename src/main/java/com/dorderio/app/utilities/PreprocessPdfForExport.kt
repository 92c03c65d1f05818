package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences
import app.pdf.PdfHelperHolder
import com.dorderio.core.util.warn
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The PDF [file] written again as [name] in the cache for export, with its annotations, redactions
 * and form fields flattened as asked ([forConversion] when the server converts it to images). The
 * password is the one stored for its path; the flatten state is recorded in [prefs]. Null when the
 * file cannot be written.
 */
suspend fun Context.preprocessPdf(
    file: File,
    name: String,
    flattenAnnotations: Boolean,
    flattenRedactions: Boolean,
    flattenForms: Boolean,
    forConversion: Boolean,
    prefs: SharedPreferences
): File? = withContext(Dispatchers.IO) {
    val password = prefs.getString("prefsKeyPdfPasswordForPath_${file.path}", null).orEmpty()
    val output = File(createTempPdfFile(), name)
    try {
        with(PdfHelperHolder.tool) { getDocument(file, password) }.use { document ->
            document.exportToFile(
                output, null, newPassword = null, setPassword = false, secure = false,
                flattenAnnotations = flattenAnnotations, flattenRedactions = flattenRedactions, flattenForms = flattenForms,
                pages = null, forConversion = forConversion, forImport = false
            )
        }.also {
            prefs.edit().putBoolean("prefsKeyPdfFlattenedForUrl_", flattenAnnotations || flattenRedactions || flattenForms).apply()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        warn("Could not preprocess ${file.name}", e)
        null
    }
}
