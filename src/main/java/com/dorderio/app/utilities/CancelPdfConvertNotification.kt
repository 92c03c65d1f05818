/*
 * Cancels the notification tied to a source url for PDF conversion. The id comes from the url, and
 * the code checks whether the conversion service is running or owns that id.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.ws.cancelNotification
import com.dorderio.app.network.PdfConvertService
import com.dorderio.core.util.intentOf
import com.dorderio.core.util.launchInBackground
import com.dorderio.core.util.startServiceCompat

suspend fun Context.cancelPdfConvertNotification(sourceUrl: String) {
    val notificationId = NotificationService.getNotificationId(sourceUrl)
    val serviceName = PdfConvertService::class.java.name
    val classByActiveId = NotificationService.notificationServiceClassesById[notificationId]

    // If the service is running or owns the id, it gets a cancel intent with the id. If not, the
    // notification is cancelled in a background task.
    if (NotificationService.runningServiceClasses.contains(serviceName) ||
            classByActiveId == serviceName) {
        startServiceCompat(
            intentOf(
                PdfConvertService::class.java,
                "NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId
            )
        )
    } else {
        launchInBackground(true) {
            cancelNotification(this@cancelPdfConvertNotification, notificationId)
        }
    }
}
