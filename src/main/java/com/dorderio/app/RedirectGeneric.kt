/*
 * Handles a redirect for unlocking a feature, choosing a path by whether the user is signed in. A
 * signed-in user without a matching installed app gets an install dialog. One who already has the
 * sign_up_unlock usage flag gets an already-used alert. Anyone else has the unlock link opened in
 * that app, and the flag is cleared on success. A signed-out user sees a thanks toast, has the
 * flag set and is sent to UpgradeActivity, which sets up the signed-in checks on a later visit.
 */
package com.dorderio.app

import android.content.Intent
import android.net.Uri
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.isUserSignedIn
import com.dorderio.app.utilities.openInApp
import com.dorderio.app.utilities.resetUsageFlag
import com.dorderio.app.utilities.setUsageFlag
import com.dorderio.app.utilities.showInstallAppDialog
import com.dorderio.app.utilities.usageFlags
import com.dorderio.app.utilities.userName
import com.dorderio.businesscards.R
import com.dorderio.core.base.EnvironmentKt
import com.dorderio.core.base.PreferencesKt
import com.dorderio.core.util.createMessageAlert
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.setPositiveButton
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.showToastOnUiThread

suspend fun RedirectActivity.redirectGeneric(
    uri: Uri,
    unlockTypeViaFluer: Lazy<String>
) {
    if (isUserSignedIn) {
        val scheme = uri.getQueryParameter("scheme")
        // app stays null when the scheme query parameter is missing or matches no known app.
        val app = if (scheme == null) null else App.allApps().find { it.scheme == scheme }
        // The != true test treats a null app the same as an app that is not installed, so both
        // show the install dialog.
        if (app?.isInstalled(this) != true) {
            showInstallAppDialog()?.setOnDismissListener {
                finish()
            }
        } else if (usageFlags().contains("sign_up_unlock")) {
            val dialogMessage = EnvironmentKt.formatString(
                R.string.you_have_already_used_s_once_to_unlock_a_feature,
                PreferencesKt.getString(PreferencesKt.defaultPrefs(), "user_email")
            )
            // The lazy unlock type is read only in this branch and in the open-in-app branch.
            val unlockType = unlockTypeViaFluer.value

            // Only br and export get extra alert text; any other unlock type leaves it null, and
            // the alert then has only the message.
            val drawTo = when (unlockType) {
                "br" -> R.string.remove_background_for_free
                "export" -> R.string.download_for_free
                else -> null
            }

            val d = createMessageAlert(
                dialogMessage,
                drawTo?.let { EnvironmentKt.getString(it) }
            ) {
                setPositiveButton {}
            }.showAlert()

            d?.setOnDismissListener {
                finish()
            }
        } else {
            // app!! cannot throw here, because a null app already took the install-dialog branch
            // above.
            openInApp(
                app!!,
                "unlock?unlock=${unlockTypeViaFluer.value}",
                unlockTypeViaFluer = null,
                onSuccess = {
                    resetUsageFlag("sign_up_unlock")
                    finish()
                }
            )
        }
    } else {
        showToastOnUiThread(
            EnvironmentKt.formatString(
                R.string.thanks_s,
                userName()
            )
        )

        // Records sign_up_unlock so that a later signed-in visit either shows the already-used
        // alert or opens the unlock and then clears the flag.
        setUsageFlag(
            "sign_up_unlock",
            true,
            false
        )

        val intent = intentFor<UpgradeActivity>(
            "UNLOCKED_VIA_FLUER" to true
        )
            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NO_ANIMATION)

        startActivityWithCallback(intent, { finish() })
    }
}
