/*
 * Shows the error title and message as two UI-thread toasts, then a notification reminder through
 * ResourceMessageHelper.
 */
package com.dorderio.app.network

import android.content.Context

import com.dorderio.businesscards.R
import com.dorderio.core.util.showToastOnUiThread

internal fun showFailureMessages(context: Context, errorTitle: String, errorMessage: String) {
    context.showToastOnUiThread(errorTitle)
    context.showToastOnUiThread(errorMessage)
    ResourceMessageHelper.showMessage(R.string.check_your_notifications_for_requested_download, context)
}
