package com.dorderio.app.utilities

import android.app.Activity
import android.content.DialogInterface
import com.dorderio.businesscards.R
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.AlertBuilder
import com.dorderio.core.util.createMessageAlert
import com.dorderio.core.util.setPositiveButton
import com.dorderio.core.util.showAlert

/**
 * Runs deferred through later, so nothing here executes synchronously with the call; the alert and
 * the in-app page are both shown on firstActivity.
 */
fun UtilityProgressLockActivity.unlockFeatureViaFluer(
    firstActivity: Activity,
    type: String,
    originScheme: String
) = later {
    // The app is matched by its scheme; an unknown scheme gives null and falls through to the
    // sign-up prompt.
    val app = App.apps.find { it.scheme == originScheme }

    if (app?.isReady(firstActivity) == true) {
        // A sign-up unlock can be used only once; after that the user gets an alert naming their
        // stored email instead of a second unlock.
        if ("sign_up_unlock" in usedFeatures())
            showAlert(
                createMessageAlert(
                    firstActivity,
                    getStringWithArgs(R.string.you_have_already_used_s_once_to_unlock_a_feature, getDefault().getString("user_email")),
                    when (type) {
                        "export" -> R.string.download_for_free.getStringRes()
                        "br" -> R.string.remove_background_for_free.getStringRes()
                        else -> null
                    },
                    ::onSignUpUnlockDialog
                )
            )
        else
            openInApp(firstActivity, app, "unlock?unlock=$type", openPage = { "sign_up_unlock".markFeatureUsed() })
    } else
        firstActivity.showSignUpRequired()
}

private fun onSignUpUnlockDialog(a: AlertBuilder) {
    showSignUpUnlockInfo(a)
}

private fun showSignUpUnlockInfo(a: AlertBuilder) {
    a.setPositiveButton(::onDialogDismissed)
}

/** The button only closes the dialog. */
private fun onDialogDismissed(di: DialogInterface) {
}
