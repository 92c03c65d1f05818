/*
 * Describes an open PDF that callers query for page count and per-page sizes, render to bitmaps,
 * export, split or merge with other documents, and then close through Closeable, with isClosed
 * reporting that state. All document work is suspending, so it is called from coroutines. The
 * validity, encryption, lock and pending-change checks answer false unless an implementation
 * overrides them.
 */
package com.dorderio.app.utilities

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import com.dorderio.app.model.Size
import java.io.Closeable
import java.io.File
import java.io.IOException

interface PdfDocument : Closeable {
    companion object {
        /**
         * A PDF point is 1/72 inch, so a page 8.5 inches wide is 8.5 × 72 = 612 points.
         */
        const val POINTS_PER_INCH = 72f
    }

    data class Dimensions(
        val unit: String,
        val pageSize: Size,
        val bleed: RectF,
        val slug: RectF
    )

    fun isClosed(): Boolean

    suspend fun getPageCount(): Int

    /**
     * Unlike getPageSize, which defaults to pixels, this defaults to points.
     */
    suspend fun getPageDimensions(index: Int, unit: String = "pt"): Dimensions

    /**
     * Returns the size of the given page in the given [unit], pixels by default.
     *
     * @see PdfDocument.renderPage
     */
    suspend fun getPageSize(index: Int, unit: String = "px"): Size

    /**
     * An implementation that does not override this reports every document as invalid.
     */
    suspend fun isValid() = false

    suspend fun renderPage(
        index: Int,
        targetWidth: Int,
        targetHeight: Int,
        renderAnnotations: Boolean = false,
        backgroundColor: Int = Color.TRANSPARENT
    ): Bitmap

    /**
     * @param outputFile The file to write the PDF to.
     */
    @Throws(IOException::class)
    suspend fun exportToFile(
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
    ): File

    suspend fun split(
        pages: IntArray,
        format: ExportFormat,
        newPassword: String? = null,
        setPassword: Boolean = true,
        secure: Boolean = false,
        flattenAnnotations: Boolean = false,
        flattenRedactions: Boolean = false,
        flattenForms: Boolean = false,
    ): Array<File?>

    suspend fun mergeWith(
        pdfs: Collection<PdfDocument>,
        name: String = "PDF"
    ): File?

    suspend fun isEncrypted() = false

    suspend fun isLocked() = false

    suspend fun hasChanges() = false
}
