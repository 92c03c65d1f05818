package com.dorderio.app.network

import android.app.NotificationManager

/**
 * Id comes from the download id's string form, matching how it was posted.
 */
private inline fun NotificationManager.cancelDownloadNotification(downloadId: Long) = cancel(NotificationService.notificationId(downloadId.toString()))
