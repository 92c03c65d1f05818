/*
 * Runs on the SSO workspace response and hides the progress view first, so it disappears on both
 * outcomes. The workspace string is read from the shared reference when the response arrives, so
 * the caller must fill it before calling handle.
 */
package com.dorderio.app

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.showError
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.dismissDialog
import com.dorderio.core.util.setVisibility
import kotlin.jvm.internal.Ref

/**
 * Handles the SSO workspace response.  On success, stores the workspace, dismisses the
 * workspace dialog and opens the SSO log-in screen.  Otherwise, turns off the "sso" flow
 * and shows an error.
 */
class SsoLogInHandler(
    private val progress: View,
    private val workspaceUrlStripped: Ref.ObjectRef<String?>,
    private val dialog: AlertDialog,
    private val landingActivity: LandingActivity
) {

    fun handle(result: ApiResult<okhttp3.HttpUrl>) {
        setVisibility(progress, View.GONE)

        // Both checks must pass: a status of 200 with a null result, or a non-null result with
        // status 404, takes the failure branch.
        if (result.status == 200 && result.result != null) {
            // SharedPreferences treats a null value as removing the key, so a null reference
            // clears any stored workspace.
            getDefault().edit().putString("prefsKeySsoWorkspace", workspaceUrlStripped.element).apply()

            dialog.dismissDialog()

            // The resolved URL's string form reaches the log-in screen inside the item bundle,
            // under the key text.
            landingActivity.startActivity(
                Screen.SSO_LOG_IN.intent
                    .setClass(landingActivity, ContainerActivity::class.java)
                    .putExtra("text", getStringRes(R.string.log_in_via_sso))
                    .putExtra("item", bundleOf("text" to result.result.toString()))
            )
        } else {
            landingActivity.let {
                it.setFlowState(flow = "sso", enabled = false)
                it.showError()
            }
        }
    }
}
