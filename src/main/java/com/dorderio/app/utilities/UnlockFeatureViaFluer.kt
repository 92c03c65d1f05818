package com.dorderio.app.utilities

import android.app.Activity
import android.content.DialogInterface
import com.dorderio.businesscards.R
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import androidx.appcompat.app.AlertDialog
import com.dorderio.core.base.runLater
import com.dorderio.core.util.AlertBuilder
import com.dorderio.core.util.createMessageAlert
import com.dorderio.core.util.setPositiveButton
import com.dorderio.core.util.showAlert

/**
 * Runs deferred through runLater, so nothing here executes synchronously with the call; the alert and
 * the in-app page are both shown on firstActivity.
 */
fun Activity.unlockFeatureViaFluer(
    firstActivity: Activity,
    type: String,
    originScheme: String
) = runLater {
    // The app is matched by its scheme; an unknown scheme gives null and falls through to the
    // sign-up prompt.
    val app = App.apps.find { it.scheme == originScheme }

    if (app?.isReady(firstActivity) == true) {
        // A sign-up unlock can be used only once; after that the user gets an alert naming their
        // stored email instead of a second unlock.
        if ("sign_up_unlock" in usageFlags())
            showAlert(
                firstActivity.createMessageAlert(
                    getStringWithArgs(R.string.you_have_already_used_s_once_to_unlock_a_feature, getDefault().getString("user_email")),
                    when (type) {
                        "export" -> getStringRes(R.string.download_for_free)
                        "br" -> getStringRes(R.string.remove_background_for_free)
                        else -> null
                    }
                ) { onSignUpUnlockDialog(this) }
            )
        else
            firstActivity.openInApp(app, "unlock?unlock=$type", onSuccess = { setUsageFlag("sign_up_unlock", true, false) })
    } else
        firstActivity.showSignUpPrompt(R.string.sign_up_today_and_start_designing_right_away)
}

private fun onSignUpUnlockDialog(a: AlertBuilder<out AlertDialog>) {
    showSignUpUnlockInfo(a)
}

private fun showSignUpUnlockInfo(a: AlertBuilder<out AlertDialog>) {
    a.setPositiveButton(::onDialogDismissed)
}

/** The button only closes the dialog. */
private fun onDialogDismissed(di: DialogInterface) {
}

/**
 * The feature a referrer asked to unlock when the app was installed from another of the maker's
 * apps, identified by that app's [originScheme].
 */
fun Activity.handleReferrer(type: String, originScheme: String) = unlockFeatureViaFluer(this, type, originScheme)
