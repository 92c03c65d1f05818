/*
 * Reports a failed export by reusing the download-failure notification.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.FileNotificationService

/**
 * The exported url and target name pass unchanged as url and name.
 */
suspend fun postExportFail(exportedUrl: String, targetFileName: String) {
    FileNotificationService.postDownloadFail(
        url = exportedUrl,
        name = targetFileName
    )
}
