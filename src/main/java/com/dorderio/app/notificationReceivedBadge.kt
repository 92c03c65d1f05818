/*
 * Updates the badge from a received notification's JSON data through Dorderio's
 * updateBadgeFromData.
 */
package com.dorderio.app

import org.json.JSONObject

suspend fun notificationReceivedBadge(data: JSONObject) {
    Dorderio.updateBadgeFromData(data)
}
