/*
 * Reports a download outcome: status when fileId is present, failure otherwise; url must be
 * non-null in both cases.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.FileNotificationService

suspend fun postDownloadNotification(fileId: Long?, url: String?, name: String) {
    if (fileId != null)
        FileNotificationService.postDownloadStatus(url!!, name)
    else
        FileNotificationService.postDownloadFail(url!!, name)
}
