/*
 * Cancels every notification shown by this app.
 */
package com.dorderio.app.utilities

import android.app.NotificationManager

internal fun NotificationManager.cancelAllNotifications() {
    cancelAll()
}
