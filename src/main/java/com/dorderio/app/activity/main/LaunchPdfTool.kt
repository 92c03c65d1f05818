/*
 * Opens the PDF tool with the notification's normalized payload, or an empty string when payload
 * is null.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialNotification
import com.dorderio.app.utilities.normalizeUrl
import com.dorderio.app.utilities.showPdfTool

internal suspend fun NotificationsActivity.launchPdfTool(item: SocialNotification) {
    showPdfTool(item.payload?.let { normalizeUrl(it) } ?: "")
}
