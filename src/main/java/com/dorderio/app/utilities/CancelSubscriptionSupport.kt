package com.dorderio.app.utilities

import android.content.Context
import org.json.JSONObject

/**
 * Records a failed step of cancelling the subscription under [action] and offers to contact
 * support about it. Contacting runs [method] when given, otherwise a purchase support request for
 * [action].
 */
fun Context.logCancelAction(action: String, method: (() -> Any?)? = null) {
    Analytics.logEvent("Subscription cancel failed", "action" to action)
    showSupportDialog(action, onContact = method ?: { sendSupportRequest(Support.PURCHASE, reason = action) })
}

/** Sends a purchase support request about a failed cancellation, with the [details] added by the caller. */
fun Context.logCancelResponse(details: (JSONObject) -> Unit) =
    sendSupportRequest(Support.PURCHASE, details = details)
