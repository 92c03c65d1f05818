/*
 * Posts the notification built from the activity's stored builder, skipping silently when there is
 * no builder or the build yields null.
 */
package com.dorderio.app.activity.main

import android.app.NotificationManager

suspend fun showPendingNotification(manager: NotificationManager, notificationId: Int, activity: DesignEditorActivity) {
    val builder = activity.notificationBuilder ?: return
    val notification = builder.build() ?: return

    manager.notify(notificationId, notification)
}
