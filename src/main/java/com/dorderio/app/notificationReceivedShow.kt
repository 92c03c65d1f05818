/*
 * Forwards a received notification's context and data to Dorderio.showNotification for display.
 */
package com.dorderio.app

import android.content.Context
import org.json.JSONObject

suspend fun notificationReceivedShow(context: Context, data: JSONObject) {
    Dorderio.showNotification(context, data)
}
