/*
 * Lets a Dorderio instance set up default notification channels by passing itself to
 * NotificationService.
 */
package com.dorderio.app

import com.dorderio.app.network.NotificationService

suspend fun Dorderio.initDefaultChannelsFor() {
    NotificationService.initDefaultNotificationChannels(this)
}
