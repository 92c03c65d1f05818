/*
 * Triggers refreshAfterNotification; the function takes no arguments and returns nothing of its
 * own.
 */
package com.dorderio.app

import com.dorderio.app.utilities.refreshAfterNotification

suspend fun notificationReceivedHandled() {
    refreshAfterNotification()
}
