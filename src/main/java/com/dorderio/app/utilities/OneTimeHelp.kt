package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dorderio.businesscards.R
import com.dorderio.core.util.AlertBuilder
import com.dorderio.core.util.alert
import com.dorderio.core.util.okButton

/*
 * Hints shown once: closing one sets its "prefsKeyDoNotShow…" flag in the account preferences,
 * where the screens check it before showing the hint again.
 */

/**
 * Shows the hint unless its [key] is set, and sets it when the user has read it.
 */
fun Context.showDoNotShowAgainMessage(key: String, title: CharSequence?, message: CharSequence?, onDismiss: (() -> Unit)? = null): AlertDialog? {
    if (userPreferences().getBoolean(key, false) || this is Activity && (isFinishing || isDestroyed)) return null
    return AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.got_it) { _, _ -> userPreferences().edit().putBoolean(key, true).apply() }
        .setOnDismissListener { onDismiss?.invoke() }
        .show()
}

fun Context.showOneTimeHelp(key: String, @StringRes titleRes: Int, @StringRes messageRes: Int, onDismiss: (() -> Unit)? = null) =
    showDoNotShowAgainMessage(key, getString(titleRes), getString(messageRes), onDismiss)

fun View.showDontShowAgainInfo(key: String, @StringRes titleRes: Int, @StringRes messageRes: Int) =
    context.showOneTimeHelp(key, titleRes, messageRes)

/** The same as the view's [showDontShowAgainInfo], over a screen; nothing while it is not attached. */
fun Fragment.showDontShowAgainInfo(key: String, @StringRes titleRes: Int, @StringRes messageRes: Int) =
    context?.showOneTimeHelp(key, titleRes, messageRes)

/**
 * Shows an alert with the buttons [setup] adds, unless its [key] is set; the key is set as it is
 * shown, so it appears once. Null when it was not shown.
 */
fun Context?.showDoNotShowAgainDialog(
    key: String,
    title: CharSequence?,
    message: CharSequence?,
    setup: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit = { okButton { } }
): AlertDialog? {
    if (this == null || userPreferences().getBoolean(key, false) || this is Activity && (isFinishing || isDestroyed)) return null
    userPreferences().edit().putBoolean(key, true).apply()
    return alert(message ?: "", title, setup).show()
}

fun Context?.showDoNotShowAgainDialog(
    key: String,
    @StringRes titleRes: Int,
    @StringRes messageRes: Int,
    setup: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit = { okButton { } }
): AlertDialog? = this?.run { showDoNotShowAgainDialog(key, getString(titleRes), getString(messageRes), setup) }

fun Fragment.showDoNotShowAgainDialog(
    key: String,
    title: CharSequence?,
    message: CharSequence?,
    setup: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit = { okButton { } }
): AlertDialog? = activity.showDoNotShowAgainDialog(key, title, message, setup)
