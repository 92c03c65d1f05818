/*
 * Suspending extension that feeds the activity's getNotifications() result straight into
 * updateThumbnails.
 */
package com.dorderio.app.activity.main


suspend fun NotificationsActivity.loadNotificationThumbnails() {
    updateThumbnails(getNotifications())
}
