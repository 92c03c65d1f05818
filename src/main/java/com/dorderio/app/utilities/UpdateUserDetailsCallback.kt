/*
 * Handles the server's reply to a user-details update. A reply with a non-null body and a status
 * below 300 counts as success: it applies local changes for the signed-in user, refreshes the
 * cached user and runs the follow-up action. On failure it picks a specific message for some 409
 * and 401 cases. The skipError flag records whether such a message was shown, so the generic error
 * dialog appears only for failures not handled here, and only when the callback does not return
 * false.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences

import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.ResourceMessageHelper
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.findActivity
import com.dorderio.core.base.formattedString
import com.dorderio.core.base.getString
import com.dorderio.core.base.preferences
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.putString
import com.dorderio.core.util.alert
import com.dorderio.core.util.okButton
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.toast

import de.greenrobot.event.EventBus

import org.json.JSONObject

internal class UpdateUserDetailsCallback(
    private val userPrefs: SharedPreferences,
    private val languageCode: String?,
    private val changingEmail: Boolean,
    private val email: String?,
    private val password: String?,
    private val andDo: (() -> Unit)?,
    private val context: Context?,
    private val countryCode: String?,
    private val callback: ((callbackResult: ApiResult<Any?>) -> Boolean)?
) {
    suspend operator fun invoke(result: ApiResult<JSONObject>) {
        // Both conditions must hold, so a status of 204 with a null body is treated as a failure.
        val isSuccess = result.result != null && result.status < 300
        val skipError =
            if (isSuccess) {
                // Local side effects apply only when the edited user is the signed-in one whose
                // prefs these are.
                if (userPrefs == userPreferences()) {
                    if (!languageCode.isNullOrEmpty())
                        EventBus.getDefault().post(ToolbarActivity.LanguageChangedEvent())
                    if (changingEmail) {
                        // A new email marks the account as not validated and stores that email;
                        // email!! relies on email being non-null whenever changingEmail is true.
                        preferences().putBoolean("validated", false)
                        preferences().putString("user_email", email!!)
                    }
                    if (!password.isNullOrEmpty())
                        savePassword(password)
                    // The config depends on the language and country just sent, so it is fetched again.
                    if (!languageCode.isNullOrEmpty() || !countryCode.isNullOrEmpty())
                        Dorderio.configRepository().refreshRemoteConfig()
                }
                // The cache is updated even when the edited prefs belong to someone other than the
                // signed-in user.
                Cache.updateUser(result.result!!, host = userPrefs)
                if (userPrefs == userPreferences())
                    // Runs only after the cache holds the new user data.
                    andDo?.invoke()

                false
            } else if (result.status == 409 && changingEmail) {
                // A 409 while changing the email means the address is taken; returning true
                // suppresses the generic dialog.
                context.toast(formattedString(R.string.such_email_already_exists_on_s, AppInfo.appName))
                true
            } else if (result.status == 409) {
                // For any other 409, the error counts as handled only if showAlert returns
                // non-null; with no activity found, the generic dialog can still appear.
                context?.findActivity()?.alert(
                    formattedString(R.string.for_security_reasons_weve_sent_an_email_to_s_etc, preferences().getString("user_email"))
                ) {
                    okButton {}
                }.showAlert() != null
            } else if (result.status == 401 && password != null) {
                ResourceMessageHelper.showMessage(R.string.incorrect_password, context)
                true
            } else {
                false
            }

        // The callback sees every result, including successes. A null callback gives null, which
        // is not false, so it does not block the dialog. For example, a 500 whose callback returns
        // true shows the error dialog.
        if (callback?.invoke(result) != false && !isSuccess && !skipError)
            context?.showErrorDialog()
    }
}
