package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDDocumentInformation
import java.io.File

/**
 * Prepares the PDF [file] (opened with [password]) for upload: [flatten] merges form fields into
 * the pages, [strip] drops the document information and metadata, [dispatch] removes the
 * protection so the server can convert it, [tagPdf] names this app as the producer, and [compress]
 * writes it anew (compressed) even when nothing else changes. The prepared copy is remembered in
 * [prefs] for the original path. Returns [file] itself when there is nothing to do, null when it
 * cannot be read.
 */
fun Context.preprocessPdf(
    file: File?,
    password: String?,
    flatten: Boolean,
    compress: Boolean,
    strip: Boolean,
    dispatch: Boolean,
    tagPdf: Boolean,
    prefs: SharedPreferences
): File? {
    if (file == null || !file.isFile) return null
    if (!flatten && !compress && !strip && !dispatch && !tagPdf) return file
    if (!ensurePdfToolsLoaded()) return null

    val output = File(File(cacheDir, "pdf_temp").apply { mkdirs() }, "${file.nameWithoutExtension}_prepared.pdf")
    return try {
        PDDocument.load(file, password.orEmpty()).use { document ->
            if (flatten) document.documentCatalog.acroForm?.flatten()
            if (strip) {
                document.documentInformation = PDDocumentInformation()
                document.documentCatalog.metadata = null
            }
            if (dispatch) document.isAllSecurityToBeRemoved = true
            if (tagPdf) document.documentInformation.producer = applicationInfo.loadLabel(packageManager).toString()
            document.save(output)
        }
        prefs.edit().putString("prefsKeyPreparedPdfFor_${file.path}", output.path).apply()
        output
    } catch (e: java.util.concurrent.CancellationException) {
        throw e
    } catch (e: Exception) {
        com.dorderio.core.util.logException(e)
        null
    }
}
