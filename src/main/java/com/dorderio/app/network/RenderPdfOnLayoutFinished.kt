/*
 * Calls onFinish on the print adapter, copies the PDF file to the external Uri, hands the intent
 * to fallbackToServerRender, and finally passes null to the callback, in that order.
 */
package com.dorderio.app.network

import android.content.Intent
import android.net.Uri
import android.print.PrintDocumentAdapter
import com.dorderio.core.util.copyToUri
import java.io.File

internal suspend fun DownloadProjectService.renderPdfOnLayoutFinished(
        printAdapter: PrintDocumentAdapter,
        pdfFile: File,
        externalUri: Uri?,
        intent: Intent,
        callback: suspend (pdfFile: File?) -> Unit
) {
    printAdapter.onFinish()

    contentResolver.copyToUri(pdfFile, externalUri)

    fallbackToServerRender(intent)
    callback(null)
}
