package com.dorderio.app.utilities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.pdf.PdfHelperHolder
import com.dorderio.app.AppConfig
import com.dorderio.app.model.Project
import com.dorderio.app.network.PdfExportService
import com.dorderio.core.base.appContext
import com.dorderio.core.util.warn
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * PDF work that needs no editor: reading, converting and exporting PDFs through the app's PDF
 * library ([PdfHelperHolder.tool]), and handing exports to [PdfExportService].
 */

private const val PDF_TEMP_FOLDER = "pdf_temp"

/** Makes the PDF library ready; false when it cannot be used. */
private fun Context.initPdfLibrary(): Boolean = try {
    com.tom_roush.pdfbox.android.PDFBoxResourceLoader.init(applicationContext)
    true
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    warn("PDF library unavailable", e)
    false
}

suspend fun Context.awaitPdfLibrary(): Boolean = withContext(Dispatchers.IO) { initPdfLibrary() }

fun Context.ensurePdfToolsInstalled(): Boolean = initPdfLibrary()

fun Context.ensurePdfToolsLoaded(): Boolean = initPdfLibrary()

/** [callback] gets whether the PDF library is ready. */
fun Context.ensurePdfTools(callback: (Boolean) -> Unit) = callback(initPdfLibrary())

/**
 * The number of pages of [file]; -1 when it is locked (no or a wrong [password]), -3 for an XFA
 * form, and -2 or 0 when it cannot be read.
 */
suspend fun getPageCount(context: Context, file: File, password: String?): Int = withContext(Dispatchers.IO) {
    try {
        with(PdfHelperHolder.tool) { context.getDocument(file, password.orEmpty()) }.use { it.getPageCount() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        warn("Could not read ${file.name}", e)
        -2
    }
}

/** Removes the temporary PDFs of opened, converted and downloaded files. */
fun clearPdfTemp() {
    File(appContext.cacheDir, PDF_TEMP_FOLDER).deleteRecursively()
}

/** Frees the cache of PDFs before a new batch of files is processed. */
fun flushPdfCache() = clearPdfTemp()

/**
 * The open PDF document of [file], to check whether it is a readable PDF; null when it is not.
 * The caller closes it.
 */
suspend fun convertToPdf(context: Context, file: File, isHeadless: Boolean): PdfDocument? = withContext(Dispatchers.IO) {
    if (!file.extension.equals("pdf", ignoreCase = true)) return@withContext null
    try {
        with(PdfHelperHolder.tool) { context.getDocument(file, "", forEditing = !isHeadless) }.let { document ->
            try {
                if (document.getPageCount() > 0) document else { document.close(); null }
            } catch (e: Throwable) {
                document.close()
                throw e
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        warn("Not a readable PDF: ${file.name}", e)
        null
    }
}

/**
 * [file] as a PDF in the cache: a PDF is written again (locked with [setPassword] when one is
 * given, an empty one meaning a random password; flattened when [isSecureStart]); an image becomes
 * a one-page PDF. Null when the file cannot be converted.
 */
suspend fun convertToPdf(context: Context, file: File, setPassword: String?, isSecureStart: Boolean): File? = withContext(Dispatchers.IO) {
    val output = File(context.createTempPdfFile(), file.nameWithoutExtension + ".pdf")
    try {
        if (file.extension.equals("pdf", ignoreCase = true)) {
            with(PdfHelperHolder.tool) { context.getDocument(file, "") }.use { document ->
                document.exportToFile(
                    output, null, newPassword = setPassword?.takeIf { it.isNotEmpty() }, setPassword = setPassword != null, secure = isSecureStart,
                    flattenAnnotations = isSecureStart, flattenRedactions = isSecureStart, flattenForms = isSecureStart,
                    pages = null, forConversion = true, forImport = false
                )
            }
        } else {
            val bitmap = BitmapFactory.decodeFile(file.path) ?: return@withContext null
            val pdf = PDDocument()
            try {
                val page = PDPage(PDRectangle(bitmap.width.toFloat(), bitmap.height.toFloat())).also { pdf.addPage(it) }
                val image = if (file.extension.equals("png", ignoreCase = true)) LosslessFactory.createFromImage(pdf, bitmap) else JPEGFactory.createFromImage(pdf, bitmap)
                PDPageContentStream(pdf, page).use { it.drawImage(image, 0f, 0f) }
                pdf.save(output)
            } finally {
                pdf.close()
                bitmap.recycle()
            }
            output
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        warn("Could not convert ${file.name}", e)
        null
    }
}

/** Writes [pages] of the PDF [file] into a PDF of their own named after [title]; null on failure. */
suspend fun Context.exportPdfPages(
    file: File,
    title: String,
    project: Project?,
    pages: IntArray,
    prefs: android.content.SharedPreferences
): File? = withContext(Dispatchers.IO) {
    val password = prefs.getString("prefsKeyPdfPasswordForPath_${file.path}", null) ?: project?.pdfPassword.orEmpty()
    val output = File(createTempPdfFile(), "${title}_${(pages.firstOrNull() ?: 0) + 1}.pdf")
    try {
        with(PdfHelperHolder.tool) { getDocument(file, password) }.use { document ->
            document.exportToFile(
                output, null, newPassword = null, setPassword = false, secure = false,
                flattenAnnotations = false, flattenRedactions = false, flattenForms = false,
                pages = pages, forConversion = false, forImport = true
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        warn("Could not export pages of ${file.name}", e)
        null
    }
}

// Exports ----------------------------------------------------------------------------------------

/** Storage permission for saving exports to the shared folders, needed before Android 10. */
private fun Activity.hasExportPermission(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true
    val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
    if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) return true
    ActivityCompat.requestPermissions(this, arrayOf(permission), AppConfig.CODE_4122)
    return false
}

private fun Context.exportIntent(project: Project, format: ExportFormat, via: String, split: Boolean = false): Intent {
    val url = project.fileUrl.orEmpty()
    return PdfExportService.createIntent(this, project, url, project.title.orEmpty(), format, IntArray(project.pages.size) { it }, andSplit = split)
        .putExtra("argVia", via)
}

/**
 * Exports [project] as [format] in the background, with [split] as a PDF of each page. False while
 * the storage permission is being asked for; the caller exports again once it is granted.
 */
fun Context.exportPdf(project: Project, format: ExportFormat, via: String, pdfPassword: String? = null, split: Boolean = false): Boolean {
    if (this is Activity && !hasExportPermission()) return false
    val intent = exportIntent(project, format, via, split)
    if (pdfPassword != null)
        intent.putExtra("argNewPassword", pdfPassword.ifEmpty { null }).putExtra("argSetPassword", pdfPassword.isNotEmpty())
    Analytics.logEvent("Export PDF", mapOf("format" to format.name, "via" to via))
    startService(intent)
    return true
}

fun Fragment.exportPdf(project: Project, format: ExportFormat, via: String, pdfPassword: String? = null, split: Boolean = false): Boolean =
    activity?.exportPdf(project, format, via, pdfPassword, split) ?: false

/** Exports [project] in [format], as a PDF when no format is given. */
fun Fragment.exportProject(project: Project, format: ExportFormat?, via: String): Boolean =
    exportPdf(project, format ?: ExportFormat.PDF, via)

/**
 * Changes the protection of a PDF project: sets [password] (when [updatePassword]), removes it
 * ([unlock]) or flattens the content ([secure]), by exporting the project again.
 */
fun Activity.applyPdfSecurity(
    project: Project,
    password: String? = null,
    updatePassword: Boolean = false,
    unlock: Boolean = false,
    secure: Boolean = false,
    closeAfter: Boolean = true
) {
    val intent = exportIntent(project, ExportFormat.PDF, "pdf_security")
        .putExtra("argNewPassword", if (unlock) null else password)
        .putExtra("argSetPassword", updatePassword || unlock)
        .putExtra("argSecure", secure)
    startService(intent)
    if (closeAfter) finish()
}

/**
 * Applies the requested protection to the project's PDF before it is shared: a new password,
 * flattened content, annotations, redactions or forms, and only [pages]. The new file, or null
 * when the PDF could not be written.
 */
suspend fun applyPdfTools(
    service: Context,
    project: Project,
    pages: IntArray?,
    format: ExportFormat,
    newPassword: String?,
    setPassword: Boolean,
    flatten: Boolean,
    flattenAnnotations: Boolean,
    flattenRedactions: Boolean,
    flattenForms: Boolean
): List<File>? = withContext(Dispatchers.IO) {
    val source = project.filePath?.let { File(it) }?.takeIf { it.exists() } ?: return@withContext null
    val output = File(service.createTempPdfFile(), format.outputFileName(project.title.orEmpty()))
    try {
        with(PdfHelperHolder.tool) { service.getDocument(source, project.pdfPassword.orEmpty()) }.use { document ->
            listOf(
                document.exportToFile(
                    output, null, newPassword, setPassword, flatten, flattenAnnotations, flattenRedactions, flattenForms,
                    pages, forConversion = format != ExportFormat.PDF, forImport = false
                )
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        warn("Could not apply PDF tools to ${source.name}", e)
        null
    }
}

// Stored state -----------------------------------------------------------------------------------

/** Forgets the upload and source of a converted file, so it is uploaded again. */
fun clearConversionState(path: String) {
    userPreferences().edit()
        .remove(AppConfig.PREFS_KEY_URL_FOR_PATH + path)
        .remove(AppConfig.PREFS_KEY_ORIGINAL_PATH_FOR_PATH + path)
        .apply()
}

/** Forgets the URL a file was uploaded to, after its upload was cancelled. */
fun clearUploadedUri(uri: String) {
    userPreferences().edit().remove(AppConfig.PREFS_KEY_URL_FOR_PATH + uri).apply()
}
