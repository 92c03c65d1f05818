/*
 * Cancels the notification with the given id, then the notification for each pending export, whose
 * id is derived from that export's string form.
 */
package com.dorderio.app.activity.main

import android.app.NotificationManager
import com.dorderio.app.network.NotificationService

private fun NotificationManager.cancelFinishNotifications(
    notificationId: Int,
    pendingExports: List<DesignEditorActivity.PendingExport>
) {
    cancel(notificationId)

    for (pendingExport in pendingExports)
        cancel(NotificationService.getNotificationId(pendingExport.toString()))
}
