/*
 * Handles an editor load failure after a half-second pause: when failures are ignored it clears
 * the waiting flag and only logs; when the network is up it reports the error with a support
 * dialog; otherwise it shows a connectivity toast. The last two paths end by finishing the
 * activity.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.showSupportDialog
import com.dorderio.businesscards.R
import com.dorderio.core.util.isNetworkAvailable
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.reportException
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.warn
import kotlinx.coroutines.delay
import org.json.JSONObject

suspend fun DesignEditorActivity.reportEditorLoadFailure(joParams: JSONObject?) {
    delay(500)

    val eventData = "Editor failed to load: ${joParams?.optStringOrNull("message")}"

    if (ignoreEditorLoadFailure) {
        awaitingEditorLoad = false
        warn(eventData)
    } else if (isNetworkAvailable())
        reportError(Exception(eventData), "editor_load_failed", obj = joParams, callback = { finish() })
    else {
        showToastRes(R.string.please_check_your_internet_connection_and_try_again)
        finish()
    }
}

/** Records [error], logs [obj] under [tag] and offers to tell support; [callback] runs when the dialog is left. */
private fun DesignEditorActivity.reportError(error: Throwable, tag: String, obj: JSONObject?, callback: () -> Unit) {
    reportException(error)
    warn("$tag: $obj")
    // A null result means no dialog was shown, so the callback runs at once.
    if (showSupportDialog(tag, getString(R.string.an_error_occurred), error = error, onCancel = callback, onContact = callback) == null)
        callback()
}
