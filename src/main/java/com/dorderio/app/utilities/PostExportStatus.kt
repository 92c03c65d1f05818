package com.dorderio.app.utilities

import com.dorderio.app.network.FileNotificationService

/**
 * Reports one exported file as a finished download.
 */
suspend fun postExportStatus(exportedUrl: String, targetFileName: String, exportFormat: ExportFormat) {
    // postDownloadStatus takes one url and name and has no zip flag, so the format is not passed on;
    // the notification is keyed by the url, as for other downloads.
    FileNotificationService.postDownloadStatus(url = exportedUrl, name = targetFileName)
}
