/*
 * Hides the notification keyed by the download ID's decimal string.
 */
package com.dorderio.app.network

internal fun DownloadMonitorService.showDownloadIdNotification(originalDownloadId: Long) {
    hideNotification(originalDownloadId.toString())
}
