package com.dorderio.app.activity.main

import com.dorderio.app.utilities.updateThumbnails

/**
 * Thumbnails are refreshed for the notifications this activity currently holds.
 */
suspend fun NotificationsActivity.loadNotificationThumbnails() {
    updateThumbnails(getNotifications())
}
