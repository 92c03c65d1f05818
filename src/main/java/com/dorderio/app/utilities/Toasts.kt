package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.dorderio.businesscards.R
import com.google.android.material.snackbar.Snackbar

/**
 * Shows the text as a long toast from any thread; nothing happens without a context.
 */
private fun Context?.postToast(text: CharSequence) {
    val context = this?.applicationContext ?: return
    if (Looper.myLooper() == Looper.getMainLooper())
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    else
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, text, Toast.LENGTH_LONG).show() }
}

fun Context?.toast(@StringRes resId: Int) {
    this ?: return
    postToast(getString(resId))
}

@JvmName("toastFor")
fun toast(context: Context?, @StringRes resId: Int) = context.toast(resId)

fun toast(fragment: Fragment, @StringRes resId: Int) = fragment.activity.toast(resId)

/**
 * A toast with the given text; the generic error when none is named.
 */
fun Context?.showToast(@StringRes resId: Int = R.string.an_error_occurred) = toast(resId)

@JvmName("showToastFor")
fun showToast(context: Context?, @StringRes resId: Int) = context.toast(resId)

fun Context?.showMessageRes(@StringRes resId: Int) = toast(resId)

/**
 * Tells the user a download finished and was saved.
 */
fun Context?.showSavedToast() = toast(R.string.download_complete)

/**
 * A short message at the bottom of the screen; a toast when the activity has no content view yet.
 */
fun Activity.snackbar(@StringRes resId: Int) {
    val content = findViewById<android.view.View>(android.R.id.content)
    if (content == null) toast(resId)
    else Snackbar.make(content, resId, Snackbar.LENGTH_LONG).show()
}
