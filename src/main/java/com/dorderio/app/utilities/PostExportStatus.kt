package com.dorderio.app.utilities

import com.dorderio.app.network.FileNotificationService

/**
 * Reports one exported file as a finished download.
 */
suspend fun postExportStatus(exportedUrl: String, targetFileName: String, exportFormat: ExportFormat) {
    FileNotificationService.postDownloadStatus(
        itemUrls = exportedUrl,
        targetFileNames = targetFileName,
        zipped = exportedUrl.endsWith(".zip") || exportFormat.isZipped()
    )
}
