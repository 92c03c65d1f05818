package com.dorderio.core.util

import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.dorderio.core.base.getStringRes

/*
 * Short names for showing toasts. They go through the toasts of Toaster.kt: shown on the UI thread, tracked so that
 * they can be cancelled, and skipped for a finishing activity. Toasts of a view are placed next to that view.
 */

fun Context?.toast(@StringRes message: Int) = showToastRes(message)

fun Context?.toast(message: CharSequence?) = showToastOnUiThread(message)

fun Fragment.toast(@StringRes message: Int) {
    showToastResFromFragment(message)
}

fun Fragment.toast(message: CharSequence?) {
    showToastFromFragment(message)
}

/**
 * Shows the message [message] with the toast's background tinted [color] and its text coloured [textColor], where the
 * platform still lets apps style their toasts; elsewhere as a plain toast.
 */
fun Fragment.toast(@StringRes message: Int, @ColorInt color: Int? = null, @ColorInt textColor: Int? = null) {
    val context = activity ?: return
    context.runOnUi {
        val toast = Toast.makeText(it.applicationContext, message, Toast.LENGTH_SHORT)
        @Suppress("DEPRECATION")
        toast.view?.let { view ->
            if (color != null) view.background?.setTint(color)
            if (textColor != null) view.findViewById<TextView>(android.R.id.message)?.setTextColor(textColor)
        }
        toast.show()
    }
}

fun Context?.showToast(@StringRes message: Int) = showToastRes(message)

fun Context?.showToast(message: CharSequence?) = showToastOnUiThread(message)

@JvmName("showToastIn")
fun showToast(context: Context?, message: CharSequence?) = context.showToastOnUiThread(message)

fun Fragment.showToast(@StringRes message: Int) {
    showToastResFromFragment(message)
}

fun Fragment.showToast(message: CharSequence?) {
    showToastFromFragment(message)
}

/** Shows the message next to this view. */
fun View.showToast(@StringRes message: Int): Boolean = showToastResOnView(message)

fun Context?.toastMessage(@StringRes message: Int) = showToastRes(message)

fun Context?.toastMessage(message: CharSequence?) = showToastOnUiThread(message)

fun Fragment.toastMessage(@StringRes message: Int) {
    showToastResFromFragment(message)
}

fun Fragment.toastMessage(message: CharSequence?) {
    showToastFromFragment(message)
}

fun Context?.toastResource(@StringRes message: Int) = showToastRes(message)

fun Context?.toastText(message: CharSequence?) = showToastOnUiThread(message)

fun Fragment.showResToastOnLongClick(@StringRes message: Int) {
    showToastResFromFragment(message)
}

fun Context?.showResToastOnLongClick(@StringRes message: Int) = showToastRes(message)

/** Shows the message for the long toast duration, whatever its length. */
fun Context.showToastLongText(message: CharSequence) {
    val app = applicationContext ?: this
    runOnUi { Toast.makeText(app, message, Toast.LENGTH_LONG).show() }
}

fun Context.showToastLong(@StringRes message: Int) = showToastLongText(message.getStringRes())

// Toasts placed next to a view; each returns whether a toast was shown, as a long-click listener expects.

fun View.toasting(@StringRes message: Int): Boolean = showToastResOnView(message)

fun View.showTip(@StringRes message: Int): Boolean = showToastResOnView(message)

fun View.showTipText(message: CharSequence): Boolean = showToastOnView(message)

fun View.showErrorTooltip(@StringRes message: Int): Boolean = showToastResOnView(message)

fun showTooltip(view: View, message: CharSequence): Boolean = view.showToastOnView(message)
