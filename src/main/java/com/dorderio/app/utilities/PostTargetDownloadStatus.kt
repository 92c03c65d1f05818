/*
 * Posts a download status for targetUrl and sourceName, tagged with the fixed event
 * cmdFileDownloaded.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.FileNotificationService

fun postTargetDownloadStatus(targetUrl: String, sourceName: String) {
    FileNotificationService.postDownloadStatus(targetUrl, sourceName, event = "cmdFileDownloaded")
}
