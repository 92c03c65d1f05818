package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dorderio.businesscards.R
import com.dorderio.core.base.runOnMainThread
import com.dorderio.core.util.reportException

/*
 * Failures shown to the user: a message through showErrorMessage (a bar on toolbar screens, a toast
 * elsewhere), a toast, or a dialog that offers to contact support.
 */

private fun Context.errorText(@StringRes res: Int = R.string.an_error_occurred) = getString(res)

private fun Context.longToast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

private fun Context.isGone() = this is Activity && (isFinishing || isDestroyed)

/**
 * The generic "an error occurred" message.
 */
fun Context?.showError() {
    if (this == null || isGone()) return
    showErrorMessage(errorText())
}

fun Fragment.showError() = activity.showError()

@JvmName("showErrorFor")
fun showError(context: Context?) = context.showError()

fun Context?.showGenericError() = showError()

fun Fragment.showGenericError() = activity.showError()

@JvmName("showGenericErrorFor")
fun showGenericError(context: Context?) = context.showError()

fun Context?.showDefaultError() = showError()

fun showUnknownError(context: Context?) = context.showError()

fun Fragment.showOpenError() = activity?.let { it.showErrorMessage(it.getString(R.string.could_not_open_format)) }

fun Fragment.showLoadError() = activity.showError()

fun Fragment.showErrorState() = activity.showError()

fun Context?.showFileError() {
    if (this == null || isGone()) return
    showErrorMessage(getString(R.string.unable_open_file))
}

fun Context?.showNotFound() {
    if (this == null || isGone()) return
    showErrorMessage(getString(R.string.the_selected_file_seems_to_be_missing))
}

/**
 * The error as a toast, for screens without room for a message bar.
 */
fun Context?.showErrorToast() {
    if (this == null) return
    longToast(errorText())
}

fun Fragment.showErrorToast() = activity.showErrorToast()

fun Context?.toastError() = showErrorToast()

fun Fragment.toastError() = activity.showErrorToast()

/**
 * A failure that is most likely the connection's.
 */
fun Context?.showConnectionError() {
    if (this == null || isGone()) return
    showErrorMessage(getString(R.string.please_check_your_connection))
}

fun Fragment.showConnectionError() = activity.showConnectionError()

fun Context?.showNetworkError() = showConnectionError()

fun Fragment.showNetworkError() = activity.showConnectionError()

fun Fragment.showRetryMessage() = activity?.let { it.showErrorMessage(it.getString(R.string.please_check_your_internet_connection_and_try_again)) }

/**
 * The configuration could not be loaded, so nothing that depends on it can open.
 */
fun Context?.showConfigError() {
    if (this == null || isGone()) return
    showErrorMessage(getString(R.string.please_check_your_internet_connection_and_try_again))
}

/**
 * An error dialog offering support about [reason]; [onDismiss] runs however it is closed.
 */
fun Context.showErrorAlert(reason: String? = null, @StringRes messageRes: Int = R.string.an_error_occurred, onDismiss: (() -> Any?)? = null): AlertDialog? =
    showSupportDialog(reason, getString(messageRes, SupportContact.email))?.apply {
        setOnDismissListener { onDismiss?.invoke() }
    }

fun showErrorAlert(context: Context?) = context?.showErrorAlert()

/**
 * A plain message dialog. [tag] names the failure for the caller only; the user sees [message].
 */
fun Context.showAlert(@Suppress("UNUSED_PARAMETER") tag: String?, message: String?): AlertDialog? {
    if (isGone()) return null
    return AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .show()
}

fun Context.showPurchaseError(onDismiss: (() -> Any?)? = null) =
    showErrorAlert(messageRes = R.string.something_went_wrong_please_contact_s, onDismiss = onDismiss)

/**
 * An error dialog with the option to contact support: [onContact] when given, otherwise a support
 * request about [reason] and [exception].
 */
fun Context.showErrorDialog(
    reason: String? = null,
    message: String? = null,
    exception: Throwable? = null,
    onContact: (() -> Any?)? = null
) = showSupportDialog(reason, message ?: errorText(), error = exception, onContact = onContact)

fun Context.showErrorWithSupport(
    reason: String? = null,
    error: Throwable? = null,
    onCancel: (() -> Any?)? = null,
    onSupport: (() -> Any?)? = null
) {
    error?.let { reportException(it) }
    showSupportDialog(reason, errorText(), error = error, onCancel = onCancel, onContact = onSupport)
}

fun Context.showTeamSharingError(reason: String) = showSupportDialog(reason, errorText())

/**
 * Records the failure and offers to tell support about it. The three names are the ones callers
 * pass it under. Callers may be on a background thread; the dialog is shown on the main thread.
 */
fun Context.reportError(ex: Throwable? = null, throwable: Throwable? = null, cause: Throwable? = null) {
    val error = ex ?: throwable ?: cause ?: return
    reportException(error)
    runOnMainThread { showSupportDialog(error.javaClass.simpleName, errorText(), error = error) }
}

fun Context.reportEditorError(reason: String, error: Throwable) {
    reportException(error)
    showSupportDialog(reason, errorText(), error = error)
}

/**
 * The Play Store could not be asked about the user's subscriptions.
 */
fun Context?.showSubscriptionError() = showErrorToast()
