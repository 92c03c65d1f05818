package com.dorderio.core.util

import android.app.Dialog
import android.content.DialogInterface
import android.util.Log
import android.util.TypedValue
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/*
 * Showing and closing dialogs without failing when their screen is already gone.
 */

/** Shows the dialog unless its window can no longer be shown. */
fun showDialog(dialog: Dialog) {
    dialog.showSafely()
}

/** Shows the dialog; a failure to show, such as after its activity has finished, is logged and gives null. */
fun <D : Dialog> D.showSafely(): D? =
    try {
        show()
        this
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        writeLog(Log.WARN, null, t)
        null
    }

fun DialogInterface?.safeDismiss() = dismissSafely(this)

/** Shows a platform alert and colours its buttons with the theme's accent colour. */
fun android.app.AlertDialog.styleDialog() {
    if (showSafely() == null) return
    val value = TypedValue()
    if (!context.theme.resolveAttribute(android.R.attr.colorAccent, value, true)) return
    val color = if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    for (button in intArrayOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL))
        getButton(button)?.setTextColor(color)
}

/** The scope that work started from an alert runs in: that of the alert's screen. */
fun scopeOf(owner: Any?): CoroutineScope = lifecycleScopeOf(owner)

@JvmName("scopeOfReceiver")
fun Any?.scopeOf(): CoroutineScope = lifecycleScopeOf(this)
