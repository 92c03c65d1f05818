/*
 * Handles an opened notification by handing its context and JSON data to TemplateAutomation's
 * auto-creation status handling.
 */
package com.dorderio.app

import android.content.Context
import com.dorderio.app.utilities.TemplateAutomation
import org.json.JSONObject

suspend fun notificationOpenedStatus(
    context: Context,
    data: JSONObject,
) {
    TemplateAutomation.handleAutoCreationStatus(context, data)
}
