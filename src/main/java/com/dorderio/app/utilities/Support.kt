package com.dorderio.app.utilities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.dorderio.businesscards.R
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Kinds of support request. [value] marks requests that need no minimum description length.
 */
enum class Support(@StringRes val title: Int, val value: Boolean) {
    LIVE_BUG(R.string.contact_us, false),
    FEATURE_REQUEST(R.string.send_feedback, false),
    PURCHASE(R.string.contact_us, true),
    COPYRIGHT(R.string.contact_us, false),
    CRASH(R.string.contact_us, true),
    UNHAPPY(R.string.send_feedback, false)
}

/**
 * The last app screen the user saw, sent along with support requests.
 */
@Volatile
var lastSupportScreen: String? = null
    private set

/**
 * Remembers the resumed screen for the next support request.
 */
fun refreshSupport(activity: Activity) {
    lastSupportScreen = activity.javaClass.simpleName
}

/**
 * Opens an email to support holding the request's kind, reason, error and details, plus the app
 * and device versions. Returns false when no app can send it.
 */
fun Context.sendSupportRequest(
    support: Support = Support.LIVE_BUG,
    reason: String? = null,
    error: Throwable? = null,
    message: String? = null,
    details: ((JSONObject) -> Unit)? = null
): Boolean {
    val data = JSONObject()
    reason?.let { data.put("reason", it) }
    message?.let { data.put("message", it) }
    error?.let { data.put("error", it.stackTraceToString().take(4000)) }
    lastSupportScreen?.let { data.put("screen", it) }
    details?.invoke(data)

    val version = try {
        packageManager.getPackageInfo(packageName, 0).versionName
    } catch (e: Exception) {
        null
    }
    data.put("app_version", version ?: "")
    data.put("android", Build.VERSION.RELEASE)
    data.put("device", "${Build.MANUFACTURER} ${Build.MODEL}")

    val subject = getString(support.title) + (data.optString("reason").takeIf { it.isNotEmpty() }?.let { " - $it" } ?: "")
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        .putExtra(Intent.EXTRA_EMAIL, arrayOf(SupportContact.email))
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .putExtra(Intent.EXTRA_TEXT, data.toString(2))
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    return try {
        startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, getString(R.string.please_try_again_later_or_contact_support_at_s, SupportContact.email), Toast.LENGTH_LONG).show()
        false
    }
}

/**
 * An error dialog offering to contact support. Contacting runs [onContact] when given, otherwise a
 * support request for [reason]; dismissing runs [onCancel].
 */
fun Context.showSupportDialog(
    tag: String? = null,
    message: String? = null,
    title: String? = null,
    error: Throwable? = null,
    onCancel: (() -> Any?)? = null,
    onContact: (() -> Any?)? = null
): AlertDialog? {
    if (this is Activity && (isFinishing || isDestroyed)) return null
    return AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message ?: getString(R.string.please_try_again_later_or_contact_support_at_s, SupportContact.email))
        .setPositiveButton(R.string.contact_us) { _, _ ->
            if (onContact != null) onContact() else sendSupportRequest(reason = tag, error = error, message = message)
        }
        .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel?.invoke() }
        .setOnCancelListener { onCancel?.invoke() }
        .show()
        .also { shownSupportDialog = WeakReference(it) }
}

/** Forgets the support state of this session: the remembered screen and a dialog still open. */
fun resetSupport() {
    lastSupportScreen = null
    dismissSupport()
}

/** The support dialog last shown by [showSupportDialog], so a later state can close it. */
private var shownSupportDialog: WeakReference<AlertDialog>? = null

/** Closes the support dialog that is still on screen, if any. */
fun dismissSupport() {
    shownSupportDialog?.get()?.takeIf { it.isShowing }?.dismiss()
    shownSupportDialog = null
}

fun Context.offerSupport(
    condition: String? = null,
    message: String? = null,
    onOk: (() -> Any?)? = null,
    onSent: (() -> Any?)? = null,
    onContact: (() -> Any?)? = null
) {
    showSupportDialog(condition, message, onCancel = onOk) {
        if (onContact != null) onContact() else sendSupportRequest(reason = condition, message = message)
        onSent?.invoke()
    }
}

/**
 * Like [offerSupport], with a button to try again when the failure may pass.
 */
fun Context.offerSupportOrRetry(condition: String? = null, message: String? = null, onRetry: (() -> Any?)? = null) {
    if (this is Activity && (isFinishing || isDestroyed)) return
    AlertDialog.Builder(this)
        .setMessage(message ?: getString(R.string.please_check_your_internet_connection_and_try_again))
        .setPositiveButton(R.string.retry) { _, _ -> onRetry?.invoke() }
        .setNeutralButton(R.string.contact_us) { _, _ -> sendSupportRequest(reason = condition, message = message) }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

fun Context.showSupportMessage(message: String, tags: Array<String> = emptyArray(), onSent: (() -> Any?)? = null) {
    sendSupportRequest(reason = tags.firstOrNull() ?: message, message = message) {
        if (tags.isNotEmpty()) it.put("tags", tags.joinToString())
    }
    onSent?.invoke()
}

fun Context.showSupportAlert(reason: String?, message: String?) = showSupportDialog(reason, message)

fun Context.showSupportError(reason: String? = null, throwable: Throwable? = null, message: String? = null) =
    showSupportDialog(reason, message, error = throwable)

fun Context.showContactSupportDialog(reason: String?, @StringRes messageRes: Int = R.string.something_went_wrong_please_contact_s) =
    showSupportDialog(reason, getString(messageRes, SupportContact.email))

fun Context.supportOnFailure(reason: String?, @StringRes messageRes: Int = R.string.something_went_wrong_please_contact_s, onContact: (() -> Any?)? = null) =
    showSupportDialog(reason, getString(messageRes, SupportContact.email), onContact = onContact)

/**
 * A support dialog for a failure the user can do nothing about. [task] runs first (to record the
 * failure) and [onClosed] once the dialog is gone.
 */
fun Context.showSupportPopup(reason: String, title: String, @StringRes messageRes: Int, onClosed: () -> Any?, task: (() -> Any?)? = null) {
    task?.invoke()
    showSupportDialog(reason, getString(messageRes, SupportContact.email), title)?.setOnDismissListener { onClosed() }
}

/**
 * Asks whether to contact support about a failed fix; [showFixDialog] shows the details when the
 * user agrees, [onFinish] closes the screen otherwise.
 */
fun showSupportPrompt(activity: Activity, onFinish: () -> Any?, showFixDialog: () -> Any?) {
    activity.showSupportDialog(onCancel = onFinish, onContact = showFixDialog)
}

fun Context.showSupport(support: Support = Support.LIVE_BUG, details: ((JSONObject) -> Unit)? = null) =
    sendSupportRequest(support, details = details)

fun showSupport(context: Context, error: String?) = context.sendSupportRequest(message = error)

fun Context.showSupportPurchase(support: Support = Support.PURCHASE, confirm: ((JSONObject) -> Unit)? = null) =
    sendSupportRequest(support, details = confirm)

fun Context.showSupportRequest(details: (JSONObject) -> Unit) = sendSupportRequest(details = details)

fun Context.openSupport(reason: String) = sendSupportRequest(reason = reason)

fun Context.openSupport(support: Support, addScreenshot: Boolean = false, onResult: ((JSONObject) -> Any?)? = null) =
    sendSupportRequest(support) { data ->
        data.put("screenshot_offered", addScreenshot)
        onResult?.invoke(data)
    }

fun Context.openSupportEmail(details: (JSONObject) -> Any?) = sendSupportRequest { details(it) }

fun Context.support(error: String?) = sendSupportRequest(message = error)

/**
 * Asks support to look at the user's file; [onSent] runs once the request is handed over.
 */
fun Context.sendFileToSupport(message: String, tag: String, onSent: (() -> Any?)? = null) {
    if (sendSupportRequest(reason = tag, message = message)) onSent?.invoke()
}

/**
 * Reports an AI result the user flagged. True when the report was handed to a mail app.
 */
fun Context.sendFeedback(request: Any?, response: Any?, type: String): Boolean =
    sendSupportRequest(Support.LIVE_BUG, reason = "ai_${type}_report") {
        it.put("request", request?.toString()).put("response", response?.toString())
    }

fun Context.reportErrorDetails(details: (JSONObject) -> Any?) = sendSupportRequest(Support.LIVE_BUG) { details(it) }
