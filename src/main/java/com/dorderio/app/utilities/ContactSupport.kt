package com.dorderio.app.utilities

import android.content.Context
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.dorderio.businesscards.R
import org.json.JSONObject

/**
 * Puts the user in touch with support. When something failed, an error dialog offers to contact
 * support; a request the user asked for (a [Support] kind was chosen) opens the support e-mail
 * directly. The request carries the reason, the error and whatever the caller adds to its JSON
 * details, through [sendSupportRequest]. Every request is also logged to the app's analytics.
 */
fun Context.contactSupport(
    type: Support? = null,
    diagnose: Boolean = false,
    exception: Throwable? = null,
    fromPrintOrder: Boolean = false,
    extraDescription: String? = null,
    fillExtraData: ((JSONObject) -> Unit)? = null,
    onReport: ((JSONObject) -> Unit)? = null,
    logEvent: ((JSONObject) -> Unit)? = null,
    screenshot: Boolean = false,
    details: ((JSONObject) -> Unit)? = null
) {
    val support = type ?: Support.LIVE_BUG
    val reason = when {
        fromPrintOrder -> "print_order"
        exception != null -> exception.javaClass.simpleName
        else -> null
    }
    val fill: (JSONObject) -> Unit = { json ->
        if (diagnose) json.put("diagnose", true)
        if (fromPrintOrder) json.put("from_print_order", true)
        if (screenshot) json.put("screenshot_offered", true)
        fillExtraData?.invoke(json)
        onReport?.invoke(json)
        logEvent?.invoke(json)
        details?.invoke(json)
    }

    logSupportContact(support, reason)

    if (type != null)
        sendSupportRequest(support, reason, exception, extraDescription, fill)
    else
        showSupportDialog(
            tag = reason,
            message = supportMessage(null),
            error = exception,
            onContact = { sendSupportRequest(support, reason, exception, extraDescription, fill) }
        )
}

/**
 * From the Contact action of a dialog already shown: sends the support request at once, with what [details] adds
 * (its "reason" names the request).
 */
fun Context.contactSupport(details: (JSONObject) -> Unit) {
    logSupportContact(Support.LIVE_BUG, null)
    sendSupportRequest(Support.LIVE_BUG, details = details)
}

/**
 * Reports the failure named by [reason] (e.g. "no_formats"): an error dialog with [messageRes],
 * whose "%s" is filled with the support address, offers to send a support request.
 */
fun Context.contactSupport(
    reason: String,
    @StringRes messageRes: Int? = null,
    exception: Throwable? = null,
    details: ((JSONObject) -> Unit)? = null
) {
    logSupportContact(Support.LIVE_BUG, reason)

    showSupportDialog(
        tag = reason,
        message = supportMessage(messageRes),
        error = exception,
        onContact = { sendSupportRequest(Support.LIVE_BUG, reason, exception, null, details) }
    )
}

/** The same from a screen fragment; nothing happens once it has left its activity. */
fun Fragment.contactSupport(
    type: Support? = null,
    diagnose: Boolean = false,
    exception: Throwable? = null,
    details: ((JSONObject) -> Unit)? = null
) {
    activity?.contactSupport(type = type, diagnose = diagnose, exception = exception, details = details)
}

fun Fragment.contactSupport(reason: String, @StringRes messageRes: Int? = null) {
    activity?.contactSupport(reason, messageRes)
}

/** For callers holding the screen as a value rather than running in it. */
fun contactSupport(context: Context, reason: String? = null, onReport: ((JSONObject) -> Unit)? = null) {
    if (reason != null)
        context.contactSupport(reason, details = onReport)
    else
        context.contactSupport(onReport = onReport)
}

private fun Context.supportMessage(@StringRes messageRes: Int?): String =
    getString(messageRes ?: R.string.something_went_wrong_please_contact_s, SupportContact.email)

private fun logSupportContact(support: Support, reason: String?) {
    Analytics.logEvent("Contact support", mapOf("type" to support.name, "reason" to (reason ?: "")))
}
