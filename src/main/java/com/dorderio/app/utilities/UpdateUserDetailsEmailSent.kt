package com.dorderio.app.utilities

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.core.view.isVisible
import com.dorderio.app.Dorderio
import com.dorderio.app.network.ResourceMessageHelper
import com.dorderio.businesscards.R
import com.dorderio.core.util.AlertBuilder
import com.dorderio.core.util.createMessageAlert
import com.dorderio.core.util.setPositiveButton
import com.dorderio.core.util.showAlert

/**
 * The progress view is hidden as soon as the request returns, whatever the outcome.
 */
internal suspend fun requestEmailValidationAndNotify(email: String, progressMain: View, context: Context) {
    val result = Dorderio.userRepository.requestEmailValidation(email)
    progressMain.isVisible = false

    if (result.success)
        ResourceMessageHelper.showMessage(R.string.finished, context)
    else if (result.status == 429)
        showAlert(createMessageAlert(context, R.string.if_you_are_having_trouble_locating_the_email_please_check_the_junk_folder) { onEmailSentDialog(this) })
    else
        showDefaultError(context)
}

private fun onEmailSentDialog(a: AlertBuilder) {
    showEmailSentInfo(a)
}

private fun showEmailSentInfo(a: AlertBuilder) {
    a.setPositiveButton(::onEmailDialogDismissed)
}

/** The button only closes the dialog. */
private fun onEmailDialogDismissed(di: DialogInterface) {
}
