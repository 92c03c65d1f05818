/*
 * Stops showing the monitor notification keyed by the download ID string.
 */
package com.dorderio.app.network

internal fun DownloadMonitorService.keepMonitoringStop(downloadId: Long) {
    hideNotification(downloadId.toString())
}
