/*
 * Shows error messages either as an error-colored snackbar with an OK action, falling back to a
 * toast, or as a dialog that reports its dismissal.
 */
package com.dorderio.app.utilities

import android.app.AlertDialog
import android.content.Context
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.resolveColor
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.toast

fun Context.showErrorMessage(message: String) {
    // The toast is used when there is no toolbar activity or the snackbar call returns null.
    if (toolbarActivity()?.showActionSnackbar(message, getStringRes(android.R.string.ok), -2) {}
            ?.apply { view.setBackgroundColor(resolveColor(R.color.error)) } == null) {
        toast(message)
    }
}

/** Shows [message] in a dialog with an OK button; [whenDismissed] runs once it is closed. */
fun Context.showErrorMessage(message: String, whenDismissed: () -> Unit) {
    AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .setOnDismissListener { whenDismissed() }
        .show()
}
