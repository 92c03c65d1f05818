/*
 * Finishes a client-rendered download once rendering yields a file or null. It logs the seconds
 * elapsed since startTimeMs. It then either hands the file's path and name to the service for
 * sharing or reports the download as failed.
 */
package com.dorderio.app.network

import android.content.Intent
import com.dorderio.app.model.PrintOrder
import com.dorderio.core.util.info
import java.io.File

class WebViewRenderedCompletion(
    private val startTimeMs: Long,
    private val service: DownloadProjectService,
    private val intent: Intent,
    private val format: Format?,
    private val shareToPackage: String?,
    private val printOrder: PrintOrder?,
    private val requestId: String,
) {
    suspend operator fun invoke(file: File?) {
        // Dividing by 1000.0 keeps fractional seconds, so 2500 ms elapsed logs 2.5.
        info("Client rendering completing download request after ${(System.currentTimeMillis() - startTimeMs) / 1000.0} seconds")

        // A null file means failure. Format, shareToPackage and printOrder may be null and are
        // passed through unchanged.
        if (file != null)
            service.shareRenderedFile(
                intent,
                format,
                file.path,
                file.name,
                shareToPackage,
                printOrder,
                requestId
            )
        else
            service.notifyDownloadFailed(intent, requestId)
    }
}
