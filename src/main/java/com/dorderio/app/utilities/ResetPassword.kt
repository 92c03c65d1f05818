/*
 * Requests a password reset for an email and hides the progress view. It then shows either a
 * confirmation alert with a single positive button or a toast.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.dorderio.app.Dorderio
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.AlertBuilder
import com.dorderio.core.util.createMessageAlert
import com.dorderio.core.util.setPositiveButton
import com.dorderio.core.util.showAlert

suspend fun resetPassword(email: String, progressMain: View, context: Context) {
    val result = Dorderio.userRepository.requestPasswordReset(email)
    progressMain.isVisible = false

    // Status 429 (too many requests) gets the same confirmation as success, so the user is told a
    // message was sent either way.
    if (result.status == 429 || result.success) {
        val messages = "${R.string.weve_sent_a_message_to_s.getStringWithArgs(email)}\n${R.string.if_you_are_having_trouble_locating_the_email_please_check_the_junk_folder.getStringRes()}"
        context.createMessageAlert(messages) { alertSetup(this) }.showAlert()
    } else {
        context.showToast()
    }
}

/**
 * Handler for the alert's positive button; it takes no action of its own.
 */
private fun onDialogDismissed(di: DialogInterface) {
}

internal fun alertSetup(builder: AlertBuilder<out AlertDialog>) = builder.setupImpl()

private fun AlertBuilder<out AlertDialog>.setupImpl() {
    setPositiveButton(::onDialogDismissed)
}
