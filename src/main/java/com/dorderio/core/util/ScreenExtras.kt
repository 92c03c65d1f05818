package com.dorderio.core.util

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.util.Base64
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearSnapHelper
import com.dorderio.core.base.gson
import java.util.concurrent.CancellationException

/*
 * Odds and ends the screens use: permissions, preferences, messages, the clipboard and a few view
 * and event types under the names the screens know them by.
 */

// Permissions

/** True when all are granted; else asks for the missing ones and gives false. */
fun Fragment.checkPermissions(requestCode: Int, vararg permissions: String): Boolean =
    checkOrRequestPermissions(requestCode, *permissions)

fun Fragment.hasOrRequestPermissions(requestCode: Int, vararg permissions: String): Boolean =
    checkOrRequestPermissions(requestCode, *permissions)

fun Fragment.ensurePermissions(requestCode: Int, vararg permissions: String): Boolean =
    checkOrRequestPermissions(requestCode, *permissions)

/** Some permission of a request result was refused. */
fun isDenied(grantResults: IntArray): Boolean = grantResults.anyDenied()

// Screen

/** Keeps the screen in its current orientation until requestedOrientation is reset. */
fun Activity.lockOrientation() {
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
}

// Preferences and messages

/** The default-preferences flag named by the string resource [key]; true until set otherwise. */
fun Fragment.getBooleanPref(@StringRes key: Int, default: Boolean = true): Boolean {
    val context = context ?: return default
    return context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        .getBoolean(context.getString(key), default)
}

fun Context?.errorToast(@StringRes message: Int) = showToastRes(message)

fun Fragment.errorToast(@StringRes message: Int) = activity.showToastRes(message)

/** Copies [text] and tells the user whether that worked. */
fun Context.copyText(text: String, @StringRes successMessageId: Int, @StringRes errorMessageId: Int) =
    copyToClipboard(text, successMessageId, errorMessageId)

// Views

/** The field's text, trimmed. */
val TextView.content: String
    get() = text.toString().trim()

/** The drawable at the end of the text (0 for none); the other compound drawables stay. */
var TextView.endDrawableId: Int
    @Deprecated(NO_GETTER_MESSAGE, level = DeprecationLevel.ERROR)
    get() = throwNoGetter()
    set(value) {
        val (start, top, _, bottom) = compoundDrawablesRelative
        val end = if (value != 0) ContextCompat.getDrawable(context, value) else null
        setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom)
    }

/** Clears the errors shown on the fields. */
object FieldErrors {
    fun clear(vararg fields: TextView) = FieldErrorClearer.clearErrors(*fields)
}

/** Snaps a scrolled list so that the item nearest the centre ends up centred. */
class CenteredSnapHelper : LinearSnapHelper()

/** The events the session listener hears of are the app's marker-typed objects. */
typealias BaseEvent = EmptyMarker

// Weak references

/** Runs [block] on the referent while it is still alive. */
operator fun <T : Any> WeakRefHolder<T>.invoke(block: T.() -> Unit) {
    weakRef.get()?.block()
}

// Google Wallet

/**
 * The save-to-wallet token for [payload]: its header and claims as base64url JSON. The token is
 * not signed here (no signing key is on the device), so it carries the "none" algorithm.
 */
fun encodeWalletJwt(payload: Any): String {
    val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
    val header = Base64.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray(), flags)
    val claims = Base64.encodeToString(gson.toJson(payload).toByteArray(), flags)
    return "$header.$claims."
}

// Dialogs and system services

/** The app's fonts on the shown dialog's title, message and buttons. */
fun AlertDialog.applyDialogDefaults(): AlertDialog = apply {
    CustomFont.styleAppCompatDialog(this)
}

fun android.app.AlertDialog.applyDialogDefaults(): android.app.AlertDialog = apply {
    CustomFont.styleAlertDialog(this)
}

/**
 * Runs [block] and gives its result, or the failure it threw (logged), so the caller can fall
 * back; cancellation is thrown on.
 */
inline fun <T> compatCatch(block: () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        logIt(Log.WARN, t)
        Result.failure(t)
    }

val Context.clipboardManager: ClipboardManager
    get() = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

/** Closes a progress dialog that may already be gone. */
fun dismissProgress(dialog: Dialog) = dialog.dismissSafely()
