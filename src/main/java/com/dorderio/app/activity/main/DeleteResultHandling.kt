/*
 * Turns the server's answer to a deactivation or deletion request into what the user sees next. On
 * success, a deactivation shows a toast and logs out, while a deletion records a preference flag
 * and then completes the deletion. On failure the user is first offered a retry, and only if that
 * is declined is a support message shown, tagged with the reason and the status.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.askToRetry
import com.dorderio.app.utilities.defaultPreferences
import com.dorderio.app.utilities.logOut
import com.dorderio.app.utilities.showSupportAlert
import com.dorderio.app.utilities.showSupportError
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.putBoolean2
import com.dorderio.core.util.showToastRes
import org.json.JSONObject

suspend fun SettingsActivity.handleDeleteResult(
    deleteResult: ApiResponse<JSONObject>,
    deactivateOnly: Boolean,
    baseReason: String,
    errorMessage: Int
) {
    hideProgress()

    val status = deleteResult.status

    // Status 206 counts as success only when deactivating, so a 206 on a full deletion goes to the
    // error branch.
    if (status == 200 || status == 204 || (deactivateOnly && status == 206)) {
        if (deactivateOnly) {
            showToastRes(R.string.profile_deactivated)
            logOut(flow = LogOutFlow.ACTIVE, fromOnPause = true)
        } else {
            defaultPreferences.putBoolean2("prefsKeyDeletedInApp", true)

            completeAccountDeletion()
        }
    } else {
        if (!askToRetry()) {
            when {
                // The tag joins baseReason and status, for example "delete_500". A retryable
                // result gets the alert form, and any other gets the error form.
                deleteResult.retryable ->
                    showSupportAlert("${baseReason}_$status", getStringRes(errorMessage))
                else ->
                    showSupportError("${baseReason}_$status", message = getStringRes(errorMessage))
            }
        }
    }
}
