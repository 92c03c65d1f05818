/*
 * Cancels the notification tied to sourceUrl. When PdfExportService is running or is recorded as
 * the owner of that notification id, the cancel is sent to the service as an intent. Otherwise
 * cancelNotification is called directly through runInBackground.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.ws.cancelNotification
import com.dorderio.app.network.PdfExportService
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.runInBackground
import com.dorderio.core.util.startServiceCompat

fun cancelPdfExportNotification(context: Context, sourceUrl: String?) {
    // sourceUrl must not be null, because the !! assertion throws NullPointerException before any
    // cancel is attempted.
    val notificationId = NotificationService.notificationId(sourceUrl!!)
    val serviceClassName = PdfExportService::class.java.name

    if (
        NotificationService.runningServiceClasses.contains(serviceClassName) ||
        NotificationService.notificationServiceClassesById[notificationId] == serviceClassName
    ) {
        context.startServiceCompat(context.createIntent(PdfExportService::class.java,
            "NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId
        ))
    } else
        context.runInBackground(true) {
            cancelNotification(context, notificationId)
        }
}
