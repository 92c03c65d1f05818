/*
 * Posts the built notification with the activity's hashCode as id, so repeated calls replace one
 * notification.
 */
package com.dorderio.app.activity.main

import android.app.NotificationManager
import androidx.core.app.NotificationCompat

internal suspend fun DesignEditorActivity.notifyLoadingProgress(notificationManager: NotificationManager, notification: NotificationCompat.Builder) =
    notificationManager.notify(hashCode(), notification.build())
