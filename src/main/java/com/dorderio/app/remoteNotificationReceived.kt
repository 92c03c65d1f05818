package com.dorderio.app

import android.app.NotificationManager
import android.content.Context
import com.dorderio.app.utilities.forgetNotification
import com.onesignal.OSNotification as g2_2
import com.onesignal.OSNotificationReceivedEvent as p2_2

suspend fun remoteNotificationReceived(
    notificationManager: NotificationManager,
    context: Context,
    notification: g2_2,
    dorderio: Dorderio,
    id: Int,
    remoteNotificationReceivedEvent: p2_2
) {
    val title = notification.C()
    val message = notification.i()
    val data = dorderio.buildNotificationData(notification)
    val handled = Dorderio.onNotificationReceived(context, title, message, data, id)

    // A handled notification passes null here; otherwise G() is passed after its c is set to id.
    val dds = if (handled) null else notification.G().also { it.c = id }
    remoteNotificationReceivedEvent.b(dds)

    // Only handled notifications whose f() is below -1 or above 0 are forgotten and cancelled.
    if (handled && (notification.f().let { it < -1 || it > 0 })) {
        forgetNotification(id)
        notificationManager.cancel(id)
    }
}
