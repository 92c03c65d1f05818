/*
 * Cancels a download's notification, keyed by the download id's string form.
 */
package com.dorderio.app.network

import android.app.NotificationManager

internal fun NotificationManager.cancelDownloadNotification(downloadId: Long) {
    cancel(NotificationService.getNotificationId(downloadId.toString()))
}
