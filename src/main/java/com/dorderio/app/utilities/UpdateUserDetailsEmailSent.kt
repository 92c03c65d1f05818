/*
 * Asks the repository to send an email validation message, then hides the progress view and
 * reports the outcome: a finished message on success, a dialog with a junk-folder hint on status
 * 429, or the default error.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.dorderio.app.Dorderio
import com.dorderio.app.network.ResourceMessageHelper
import com.dorderio.businesscards.R
import com.dorderio.core.util.AlertBuilder
import com.dorderio.core.util.createAlertFromRes
import com.dorderio.core.util.setPositiveButton
import com.dorderio.core.util.showAlert

internal suspend fun requestEmailValidationAndNotify(email: String, progressMain: View, context: Context) {
    val result = Dorderio.userRepository.requestEmailValidation(email)
    // Hidden before the branches, so the progress view is cleared whatever the outcome.
    progressMain.isVisible = false

    if (result.success)
        ResourceMessageHelper.showMessage(R.string.finished, context)
    else if (result.status == 429)
        showAlert(context.createAlertFromRes(R.string.if_you_are_having_trouble_locating_the_email_please_check_the_junk_folder) { onEmailSentDialog(this) })
    else
        context.showDefaultError()
}

private fun onEmailSentDialog(a: AlertBuilder<out AlertDialog>) {
    showEmailSentInfo(a)
}

private fun showEmailSentInfo(a: AlertBuilder<out AlertDialog>) {
    // The positive button's handler does nothing, so pressing it only closes the alert.
    a.setPositiveButton(::onEmailDialogDismissed)
}

/** The button only closes the dialog. */
private fun onEmailDialogDismissed(di: DialogInterface) {
}
