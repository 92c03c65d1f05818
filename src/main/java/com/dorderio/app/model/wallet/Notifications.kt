/*
 * Groups a required expiry notification with a required upcoming notification, and neither field
 * accepts null.
 */
package com.dorderio.app.model.wallet

data class Notifications(
    val expiryNotification: ExpiryNotification,
    val upcomingNotification: UpcomingNotification
)
