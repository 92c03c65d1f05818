/*
 * Wraps a single flag that says whether the notification is enabled.
 */
package com.dorderio.app.model.wallet

data class UpcomingNotification(
    val enableNotification: Boolean
)
