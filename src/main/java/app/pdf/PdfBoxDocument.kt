/*
 * Wraps a PDFBox document loaded from a file so the app can count, measure, render, split, merge
 * and export its pages. The constructor loads the file once into a nullable document and records a
 * negative error code when loading is refused. Every later call reads from that one shared
 * document. Split, merge and export write through the context held weakly, so that context must
 * still be alive when they run. Export changes the loaded document in place, and close releases
 * it.
 */
package app.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.model.Size
import com.dorderio.app.network.Format
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.PdfDocument
import com.dorderio.app.utilities.ptToUnit
import com.dorderio.app.utilities.unitToPt
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.warn
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

/** A [PdfDocument] backed by PDFBox. */
@StabilityInferred(parameters = 0)
class PdfBoxDocument(
    context: Context,
    val pdf: File,
    password: String
) : PdfDocument {

    /**
     * Held weakly so the document does not keep an activity alive. Once the context is collected,
     * split and merge return nulls and export to a URI throws.
     */
    private val contextRef = WeakReference(context)

    /**
     * Stays 0 on a clean load, becomes -1 for a wrong password and -3 for a rejected form file.
     * getPageCount reports it in place of a page count.
     */
    private var errorCode = 0

    /**
     * Null when loading was refused. Load failures other than a wrong password are not caught here
     * and propagate out of the constructor.
     */
    private val document: com.tom_roush.pdfbox.pdmodel.PDDocument? = try {
        // PDFBox on Android needs its resource loader initialised before any document is loaded.
        com.tom_roush.pdfbox.android.PDFBoxResourceLoader.init(context.applicationContext)
        com.tom_roush.pdfbox.pdmodel.PDDocument.load(pdf, password).let { doc ->
            // XFA forms made with the Adobe Experience Manager Designer are rejected
            val metadata = doc.documentInformation
            // Both tests must hold: the producer names the forms product and the creator begins
            // with "Designer ". A file that matches only one of them loads normally.
            if (metadata?.producer?.contains("Adobe Experience Manager forms", ignoreCase = true) == true &&
                doc.documentInformation?.creator?.startsWith("Designer ", ignoreCase = true) == true) {
                errorCode = -3
                Analytics.track("XFA PDF rejected")
                null
            } else {
                doc
            }
        }
    } catch (e: InvalidPasswordException) {
        warn(e)
        errorCode = -1
        null
    }

    /**
     * Set only by close and read by isClosed.
     */
    var closed = false

    /**
     * These checks return false whatever the loaded file contains.
     */
    override suspend fun hasChanges(): Boolean = false

    override suspend fun isLocked(): Boolean = false

    override suspend fun isValid(): Boolean = false

    suspend fun hasForms(): Boolean = false

    /**
     * Any failure other than cancellation turns into null, and so does a document that is null.
     * The code then falls back to errorCode. A wrong password therefore gives -1 instead of a
     * count, and a file that failed to load for another reason gives 0.
     */
    override suspend fun getPageCount() = try {
        document?.numberOfPages
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        null
    } ?: errorCode

    /**
     * Uses the media box, and the !! calls throw when the document failed to load. For "pt" the
     * raw box is returned. For "px" the values pass only through unitToPt. For any other unit they
     * pass through unitToPt and then ptToUnit.
     */
    override suspend fun getPageSize(index: Int, unit: String) =
        document!!.getPage(index)!!.mediaBox.let {
            if (unit == "pt") {
                Size(it.width, it.height)
            } else {
                val pt = Size(it.width.unitToPt("pt"), it.height.unitToPt("pt"))
                if (unit == "px") pt else Size(pt.width.ptToUnit(unit), pt.height.ptToUnit(unit))
            }
        }

    override suspend fun getPageDimensions(index: Int, unit: String) =
        document!!.getPage(index)!!.let { page ->
            val mediaBounding = page.mediaBox
            // A missing crop box falls back to the media box, and a trim box that is missing or
            // throws does the same. Bleed and slug are then zero on the sides where the boxes
            // coincide.
            val cropBounding = page.cropBox ?: mediaBounding
            val trimBounding = try {
                page.trimBox
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                logThrowable(3, t)
                null
            } ?: mediaBounding

            // Each side is the offset between crop and trim edges for bleed, and between crop and
            // media edges for slug. For example, crop lower-left x 0 and trim lower-left x 9 give
            // bleed.left = 0 − 9 = −9.
            PdfDocument.Dimensions(
                unit,
                pageSize = Size(cropBounding.width, cropBounding.height),
                bleed = RectF(
                    cropBounding.lowerLeftX - trimBounding.lowerLeftX,
                    trimBounding.upperRightY - cropBounding.upperRightY,
                    trimBounding.upperRightX - cropBounding.upperRightX,
                    cropBounding.lowerLeftY - trimBounding.lowerLeftY
                ),
                slug = RectF(
                    cropBounding.lowerLeftX - mediaBounding.lowerLeftX,
                    mediaBounding.upperRightY - cropBounding.upperRightY,
                    mediaBounding.upperRightX - cropBounding.upperRightX,
                    cropBounding.lowerLeftY - mediaBounding.lowerLeftY
                )
            ).apply {
                // Applies the same unit conversion as getPageSize to all ten values in place.
                if (unit != "pt") {
                    pageSize.width = pageSize.width.unitToPt("pt")
                    pageSize.height = pageSize.height.unitToPt("pt")
                    bleed.left = bleed.left.unitToPt("pt")
                    bleed.top = bleed.top.unitToPt("pt")
                    bleed.right = bleed.right.unitToPt("pt")
                    bleed.bottom = bleed.bottom.unitToPt("pt")
                    slug.left = slug.left.unitToPt("pt")
                    slug.top = slug.top.unitToPt("pt")
                    slug.right = slug.right.unitToPt("pt")
                    slug.bottom = slug.bottom.unitToPt("pt")

                    if (unit != "px") {
                        pageSize.width = pageSize.width.ptToUnit(unit)
                        pageSize.height = pageSize.height.ptToUnit(unit)
                        bleed.left = bleed.left.ptToUnit(unit)
                        bleed.top = bleed.top.ptToUnit(unit)
                        bleed.right = bleed.right.ptToUnit(unit)
                        bleed.bottom = bleed.bottom.ptToUnit(unit)
                        slug.left = slug.left.ptToUnit(unit)
                        slug.top = slug.top.ptToUnit(unit)
                        slug.right = slug.right.ptToUnit(unit)
                        slug.bottom = slug.bottom.ptToUnit(unit)
                    }
                }
            }
        }

    /**
     * The scale is the target width over the crop-box width, so the height follows the page's
     * aspect ratio. For example, 1200 px over a 600 pt crop gives scale 2. The height, annotation
     * and background arguments are not used.
     */
    override suspend fun renderPage(
        index: Int,
        targetWidth: Int,
        targetHeight: Int,
        renderAnnotations: Boolean,
        backgroundColor: Int
    ): Bitmap = com.tom_roush.pdfbox.rendering.PDFRenderer(document!!)
        .renderImage(index, targetWidth / document.getPage(index).cropBox.width)

    override fun isClosed() = closed

    @Throws(IOException::class)
    override fun close() {
        document?.close()
        closed = true
        contextRef.clear()
    }

    override suspend fun split(
        pages: IntArray,
        format: ExportFormat,
        newPassword: String?,
        setPassword: Boolean,
        secure: Boolean,
        flattenAnnotations: Boolean,
        flattenRedactions: Boolean,
        flattenForms: Boolean
    ): Array<File?> {
        // Each entry in pages indexes the one-page documents that Splitter produces. An output
        // named after the file gets a 1-based suffix, so page index 0 of report.pdf becomes
        // report_1.
        val baseName = pdf.nameWithoutExtension
        val results = mutableListOf<File?>()
        val documentPages = com.tom_roush.pdfbox.multipdf.Splitter().split(document)
        for (pageIndex in pages) {
            val pageDocument = documentPages[pageIndex]
            val (file, uri) = when (format) {
                // DOC and SMALL_PDF are written as plain PDF. Other formats are looked up by name,
                // and valueOf throws when Format has no such entry.
                ExportFormat.DOC, ExportFormat.SMALL_PDF -> Format.PDF
                else -> Format.valueOf(format.name)
            }.createFile(
                contextRef.get() ?: return arrayOfNulls(pages.size),
                "${baseName}_${pageIndex + 1}"
            )
            when (format) {
                // JPG and PNG throw here, after their output file has already been created.
                ExportFormat.JPG, ExportFormat.PNG -> throw UnsupportedOperationException()
                else -> {
                    if (uri != null)
                        // With a URI the page is written through the content resolver. Otherwise
                        // it is saved straight to the created file, and the file is recorded in
                        // results in both cases.
                        pageDocument.save(contextRef.get()?.contentResolver?.openOutputStream(uri) ?: return arrayOfNulls(pages.size))
                    else
                        pageDocument.save(file)
                }
            }
            pageDocument.close()
            results += file
        }

        // Releases every split page, including pages never requested.
        for (pageDocument in documentPages)
            pageDocument.close()

        return results.toTypedArray()
    }

    /**
     * Every document passed in must be a loaded PdfBoxDocument, or the cast or !! throws. Pages
     * are appended in order, this document first. The other documents are closed after saving, but
     * this one is left open.
     */
    override suspend fun mergeWith(pdfs: Collection<PdfDocument>, name: String): File? {
        val doc = com.tom_roush.pdfbox.pdmodel.PDDocument()

        for (pdfDoc in listOf(this) + pdfs) {
            (pdfDoc as PdfBoxDocument).document!!.pages.forEach { page ->
                doc.addPage(page)
            }
        }

        val (file, uri) = Format.PDF.createFile(contextRef.get() ?: return null, name)
        if (uri != null)
            doc.save(contextRef.get()?.contentResolver?.openOutputStream(uri) ?: return null)
        else
            doc.save(file)

        pdfs.forEach { it.close() }

        return file
    }

    @Throws(IOException::class)
    override suspend fun exportToFile(
        outputFile: File,
        externalUri: Uri?,
        newPassword: String?,
        setPassword: Boolean,
        secure: Boolean,
        flattenAnnotations: Boolean,
        flattenRedactions: Boolean,
        flattenForms: Boolean,
        pages: IntArray?,
        forConversion: Boolean,
        forImport: Boolean
    ): File {
        // A document that failed to load cannot be exported.
        val document = this.document ?: throw IOException("The PDF could not be loaded")
        // Pages left out of `pages` are dropped from the loaded document, last first so the
        // remaining indices still hold.
        if (pages != null)
            // Walking downward keeps lower indices valid while pages are removed. With 5 pages and
            // pages = [1, 3], pages 4, 2 and 0 are removed, leaving the original pages 1 and 3.
            for (index in document.numberOfPages - 1 downTo 0)
                if (index !in pages) document.removePage(index)
        // A new password locks the file with it (AES-256); otherwise all security is removed.
        if (setPassword && newPassword != null)
            // Owner and user passwords are both set to newPassword, with default access
            // permissions.
            document.protect(StandardProtectionPolicy(newPassword, newPassword, AccessPermission()).apply { encryptionKeyLength = 256 })
        else
            document.isAllSecurityToBeRemoved = true

        // outputFile is returned even when the bytes went to externalUri instead.
        return outputFile.also {
            if (externalUri != null)
                document.save(contextRef.get()?.contentResolver?.openOutputStream(externalUri) ?: throw IOException("Cannot write to $externalUri"))
            else
                document.save(outputFile)
        }
    }
}
