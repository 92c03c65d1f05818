/*
 * Copies the PDF file to the external Uri, hands the intent to fallbackToServerRender, and then
 * passes null to the callback.
 */
package com.dorderio.app.network

import android.content.Intent
import android.net.Uri
import com.dorderio.core.util.copyToUri
import java.io.File

internal suspend fun DownloadProjectService.renderPdfOnLayoutFailed(
        pdfFile: File,
        externalUri: Uri?,
        intent: Intent,
        callback: suspend (pdfFile: File?) -> Unit
) {
    contentResolver.copyToUri(pdfFile, externalUri)

    fallbackToServerRender(intent)
    callback(null)
}
