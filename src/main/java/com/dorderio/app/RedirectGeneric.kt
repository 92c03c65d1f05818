package com.dorderio.app

import android.content.Intent
import android.net.Uri
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.UsageKt
import com.dorderio.app.utilities.UtilsKt
import com.dorderio.businesscards.R
import com.dorderio.core.base.EnvironmentKt
import com.dorderio.core.base.PreferencesKt
import com.dorderio.core.util.AppCompatDialogsKt
import com.dorderio.core.util.DialogButtonsKt
import com.dorderio.core.util.IntentsKt
import com.dorderio.core.util.ToasterKt

/**
 * Handles a generic unlock link; every branch ends by finishing this activity once its dialog, app
 * hand-off or upgrade screen is done.
 */
suspend fun RedirectActivity.redirectGeneric(
    uri: Uri,
    unlockTypeViaFluer: Lazy<String>
) {
    if (UsageKt.isUserSignedIn()) {
        val scheme = uri.getQueryParameter("scheme")
        val app = if (scheme == null) null else App.allApps().find { it.scheme == scheme }
        // Covers both an absent "scheme" parameter and a scheme matching no known app, so the
        // non-null app!! in the last branch is only reached for an installed app.
        if (app?.isInstalled(this) != true) {
            UtilsKt.showInstallAppDialog(this)?.setOnDismissListener {
                finish()
            }
        } else if (UsageKt.usageFlags().contains("sign_up_unlock")) {
            val dialogMessage = EnvironmentKt.formatString(
                R.string.you_have_already_used_s_once_to_unlock_a_feature,
                PreferencesKt.getString(PreferencesKt.defaultPrefs(), "user_email")
            )
            val unlockType = unlockTypeViaFluer.value

            // Only "br" and "export" get a feature-specific title; any other unlock type shows the
            // message without one.
            val drawTo = when (unlockType) {
                "br" -> R.string.remove_background_for_free
                "export" -> R.string.download_for_free
                else -> null
            }

            val d = AppCompatDialogsKt.showAlert(
                AppCompatDialogsKt.createMessageAlert(
                    this,
                    dialogMessage,
                    drawTo?.let { EnvironmentKt.getString(it) }
                ) {
                    DialogButtonsKt.setPositiveButton(it) {}
                }
            )

            d?.setOnDismissListener {
                finish()
            }
        } else {
            UtilsKt.openInApp(
                this,
                app!!,
                "unlock?unlock=${unlockTypeViaFluer.value}",
                unlockTypeViaFluer = null,
                onSuccess = {
                    UtilsKt.resetUsageFlag("sign_up_unlock", false, false, 3, null)
                    finish()
                }
            )
        }
    } else {
        ToasterKt.showToastOnUiThread(
            this,
            EnvironmentKt.formatString(
                R.string.thanks_s,
                UsageKt.userName()
            )
        )

        // Recorded before the upgrade screen opens, so a later signed-in visit takes the
        // already-used branch until openInApp succeeds and resets it.
        UtilsKt.setUsageFlag(
            "sign_up_unlock",
            true,
            false
        )

        val intent = IntentsKt.intentFor<UpgradeActivity>(
            this,
            "UNLOCKED_VIA_FLUER" to true
        )
            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NO_ANIMATION)

        startActivityWithCallback(intent, { finish() })
    }
}
