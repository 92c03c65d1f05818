/*
 * Hides the cancelled download's notification and any current one, then stops this service start.
 */
package com.dorderio.app.network

internal fun DownloadMonitorService.cancelDownloadAction(cancelDownloadId: Long, startId: Int) {
    hideNotification(cancelDownloadId.toString())
    if (currentNotificationId != null) hideCurrentNotification()
    stopSelf(startId)
}
