/*
 * Cancels a posted notification by its id through the shared notification manager.
 */
package com.dorderio.app.network.ws

import android.content.Context
import com.dorderio.core.util.NotificationUtils

suspend fun cancelNotification(context: Context, notificationId: Int) {
    NotificationUtils.getManager(context).cancel(notificationId)
}
