package com.dorderio.app.utilities

import java.io.File

/**
 * File types a project or PDF can be exported to. Services pass the ordinal in intents, so new
 * entries go at the end.
 */
enum class ExportFormat(val extension: String, val description: String) {
    PDF("pdf", "PDF"),
    SMALL_PDF("pdf", "PDF (small file)"),
    DOC("docx", "Word document"),
    JPG("jpg", "JPG"),
    PNG("png", "PNG");

    val mimeType: String get() = extension.mimeTypeOrOctetStream()

    val title: String get() = description

    /** The conversion service's endpoint that makes this format from a PDF. */
    val apiName: String
        get() = when (this) {
            PDF -> "pdftopdf"
            SMALL_PDF -> "compresspdf"
            DOC -> "pdftodocx"
            JPG -> "pdftojpg"
            PNG -> "pdftopng"
        }

    /** The folder the exported files of this format are saved in. */
    val folderName: String
        get() = when (this) {
            PDF, SMALL_PDF -> "PDF"
            DOC -> "Documents"
            JPG, PNG -> "Images"
        }

    /** Whether the export gives images (one per page) rather than a document. */
    val isImage: Boolean get() = this == JPG || this == PNG

    /** Whether one exported file holds all pages; image formats give one file per page. */
    val isMultiPage: Boolean get() = !isImage

    /** [name] made safe as a file name, with this format's extension. */
    fun outputFileName(name: String): String =
        "${name.replace(File.separator, "").trim().replace(' ', '_').ifEmpty { "export" }}.$extension"

    /** The last path segment of [url], given this format's extension when it has another. */
    fun fileNameFor(url: String): String {
        val last = url.substringBefore('?').substringAfterLast('/').ifEmpty { "export" }
        return if (last.endsWith(".$extension", ignoreCase = true)) last else "${last.substringBeforeLast('.')}.$extension"
    }

    /**
     * Identifies one export of [url] in this format, e.g. in the share-after-download settings. It starts with [url],
     * so the export's finished download is announced under the address its status showed (OnDownload.showDownloaded).
     */
    fun prefsSuffix(url: String): String = "${url}_$name"

    fun downloadRequestId(url: String): String = prefsSuffix(url)
}
