/*
 * Cancels the notification tied to a source url for PDF merging, choosing between the merge
 * service and a direct cancel.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.ws.cancelNotification
import com.dorderio.app.network.PdfMergeService
import com.dorderio.core.util.intentOf
import com.dorderio.core.util.launchInBackground
import com.dorderio.core.util.startServiceCompat

/**
 * The notification id comes from the url through NotificationService.getNotificationId.
 */
suspend fun Context.cancelPdfMergeNotification(sourceUrl: String) {
    val notificationId = NotificationService.getNotificationId(sourceUrl)
    val serviceName = PdfMergeService::class.java.name
    val classByActiveId = NotificationService.notificationServiceClassesById[notificationId]

    // If the merge service is running, or is recorded as owner of this id, it gets the id in a
    // cancel intent. If not, the id is cancelled directly in a background task.
    if (NotificationService.runningServiceClasses.contains(serviceName) ||
            classByActiveId == serviceName) {
        startServiceCompat(
            intentOf(
                PdfMergeService::class.java,
                "NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId
            )
        )
    } else {
        launchInBackground(true) {
            cancelNotification(this@cancelPdfMergeNotification, notificationId)
        }
    }
}
