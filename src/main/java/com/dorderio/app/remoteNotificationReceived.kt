package com.dorderio.app

import android.app.NotificationManager
import android.content.Context
import com.dorderio.app.utilities.forgetNotification
import com.onesignal.OSNotification
import com.onesignal.OSNotificationReceivedEvent

suspend fun remoteNotificationReceived(
    notificationManager: NotificationManager,
    context: Context,
    notification: OSNotification,
    dorderio: Dorderio,
    id: Int,
    remoteNotificationReceivedEvent: OSNotificationReceivedEvent
) {
    val title = notification.title
    val message = notification.body
    val data = dorderio.buildNotificationData(notification)
    val handled = Dorderio.onNotificationReceived(context, title, message, data, id)

    // A handled notification passes null here; otherwise a mutable copy is passed after its androidNotificationId is set to id.
    val dds = if (handled) null else notification.mutableCopy().also { it.androidNotificationId = id }
    remoteNotificationReceivedEvent.complete(dds)

    // Only handled notifications whose priority is below -1 or above 0 are forgotten and cancelled.
    if (handled && (notification.priority.let { it < -1 || it > 0 })) {
        forgetNotification(id)
        notificationManager.cancel(id)
    }
}
