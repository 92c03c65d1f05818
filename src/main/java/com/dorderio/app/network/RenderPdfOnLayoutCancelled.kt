/*
 * Copies the PDF file to the external Uri, then passes null to the callback instead of the file.
 */
package com.dorderio.app.network

import android.net.Uri
import com.dorderio.core.util.copyToUri
import java.io.File

internal suspend fun DownloadProjectService.renderPdfOnLayoutCancelled(
        pdfFile: File,
        externalUri: Uri?,
        callback: suspend (pdfFile: File?) -> Unit
) {
    contentResolver.copyToUri(pdfFile, externalUri)

    callback(null)
}
