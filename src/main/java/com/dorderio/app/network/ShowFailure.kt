/*
 * Shows a download's failure notification, keyed by the download ID as a string.
 * FailureNotificationConfigurer adds the expanded error text, the cancel action and, optionally,
 * the support action.
 */
package com.dorderio.app.network

internal fun DownloadMonitorService.showFailure(
    downloadId: Long,
    errorMessage: String,
    infiniteWaitError: Boolean,
    reason: String?
) {
    downloadId.toString().let { notificationId ->
        showFailureNotification(
            null,
            notificationId,
            errorMessage,
            modify = FailureNotificationConfigurer(
                errorMessage,
                this,
                downloadId,
                infiniteWaitError,
                reason
            )
        )
    }
}
