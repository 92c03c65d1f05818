/*
 * Interprets the server's reply to a request that cancels every subscription, then either reports
 * the failure or goes on to deactivate or delete the account. Error messages are sorted into three
 * groups: "Already cancelled", messages starting with "iTunes", and all others. Each failure path
 * calls onDeleteFailure before showing a dialog. The success path records the cancelled order ids
 * in user prefs and disables the cancel-subscription preference. It then sends a DELETE request
 * whose completion comes from deleteUser.
 */
package com.dorderio.app.activity.main

import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import com.dorderio.app.AppConfig
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.androidOrderIds
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.handleMissingResponse
import com.dorderio.app.utilities.hasExternalApi
import com.dorderio.app.utilities.newJsonObject
import com.dorderio.app.utilities.offerSupport
import com.dorderio.app.utilities.offerSupportOrRetry
import com.dorderio.app.utilities.toJsonRequestBody
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringSet
import com.dorderio.core.base.localizedString
import com.dorderio.core.base.putBoolean2
import com.dorderio.core.base.putStringSet2
import com.dorderio.core.util.createAlert
import com.dorderio.core.util.createAlertDialogFromItunes
import com.dorderio.core.util.log
import com.dorderio.core.util.okButton
import org.json.JSONObject

suspend fun SettingsActivity.handleDeleteResult(
    result: ApiResponse<JSONObject>,
    deactivateOnly: Boolean,
    password: String?
) {
    // Adds the reason, status and raw body to the support log event, so deactivateOnly = true
    // gives reason "cancel_all_subscriptions_deactivate_account".
    fun addErrorDetails(json: JSONObject): JSONObject = json
        .put("reason", "cancel_all_subscriptions_${if (deactivateOnly) "deactivate_account" else "delete_account"}")
        .put("http_status", result.status)
        .put("http_result", result.result)

    fun showCancelFailureDialog() = contactSupport(logEvent = ::addErrorDetails)

    val errors = result.result?.optJSONObject("errors")
    val qualifiedItunesErrors = mutableSetOf<String>()
    val otherErrors = mutableSetOf<String>()

    // Counts the entries in the "success" array; a missing body or array counts as 0 successes.
    val successes = result.result?.optJSONArray("success")?.length() ?: 0
    val success  = successes > 0
    // A 204 with no body counts as already cancelled, and an "Already cancelled" message below can
    // also set this.
    var alreadyCancelled = result.status == 204 && result.result == null

    errors?.let {
        val ids = errors.keys()

        ids?.forEach { id ->
            val message = errors.optString(id)

            // An exact match is needed here, while the iTunes test ignores case.
            if (message == "Already cancelled")
                alreadyCancelled = true
            else if (message.startsWith("iTunes", ignoreCase = true))
                qualifiedItunesErrors += message
            else
                otherErrors += message
        }
    }

    val param = if (deactivateOnly) "deactivate_account" else "delete_account"
    val message = if (deactivateOnly) R.string.could_not_deactivate_account else R.string.could_not_delete_account

    // Any error message sends the code down the failure path, even when some cancellations
    // succeeded. For example, 2 successes plus one other error still fail.
    if ((!success && !alreadyCancelled) || qualifiedItunesErrors.isNotEmpty() || otherErrors.isNotEmpty()) {
        // Only when every error is an iTunes error are those messages shown, joined one per line,
        // with Linkify turning any links in them into spans.
        if (qualifiedItunesErrors.isNotEmpty() && otherErrors.isEmpty()) {
            log("payment/profiles/me returned ${result.status}: ${result.result}")

            onDeleteFailure()
            createAlertDialogFromItunes(
                createAlert {
                    val ssb = SpannableString(qualifiedItunesErrors.joinToString("\n"))

                    Linkify.addLinks(ssb, Linkify.ALL)
                    setMessage(ssb)

                    okButton { }
                }
            )?.findViewById<View>(android.R.id.message).let { it as? TextView }?.movementMethod = LinkMovementMethod.getInstance()
        } else {
            val json = result.result
            // A body that came back with errors gets a plain support offer, whose OK opens the
            // contact-support flow with the extra log details.
            if (json != null) {
                log("payment/profiles/me returned ${result.status}: $json")

                onDeleteFailure()
                offerSupport(
                    message = localizedString(message),
                    onOk = ::showCancelFailureDialog
                )
            } else {
                log("payment/profiles/me returned ${result.status}: ${result.result}")

                onDeleteFailure()

                // Only when handleMissingResponse returns false does this offer retry or support.
                // The condition string reads, for example,
                // "cancel_all_subscriptions_delete_account_503".
                if (!handleMissingResponse()) {
                    if (result.retryable) {
                        offerSupportOrRetry(
                            condition = "cancel_all_subscriptions_${param}_${result.status}",
                            message = localizedString(message)
                        )
                    } else {
                        offerSupport(
                            condition = "cancel_all_subscriptions_${param}_${result.status}",
                            message = localizedString(message)
                        )
                    }
                }
            }
        }
    } else {
        // Mark all known orders as cancelled
        val prefs = userPrefs
        // Stores the union of Android, foreign and account-hold order ids as cancelled.
        prefs.putBoolean2("prefsKeyCancelledInApp", true)
        prefs.putStringSet2(
            "prefsKeyCancelledOrderIds",
            androidOrderIds() +
                    prefs.getStringSet("prefsKeyForeignOrderIds") +
                    prefs.getStringSet("prefsKeyAccountHoldOrderIds")
        )
        // Disables the cancel-subscription preference so the user cannot start it again.
        findPreference(R.string.key_cancel_subscription)?.isEnabled = false

        val hasTheirApi = hasExternalApi()
        val onDeleted = deleteUser(deactivateOnly, param, message)
        // The external API is used only for deactivation when hasExternalApi is true. Otherwise
        // the request goes to "business/users/me", with "?hard=true" appended for deletion. The
        // password is sent as a JSON body only when it is non-null.
        FirestarterK(
            url = if (hasTheirApi && deactivateOnly) AppConfig.externalApiUrl() else AppConfig.apiUrl(),
            path = if (hasTheirApi && deactivateOnly) "business/user/deactivate" else "business/users/me" + if (deactivateOnly) "" else "?hard=true",
            method = MethodType.DELETE,
            params = password?.let { newJsonObject().put("password", it).toJsonRequestBody() },
            completion = onDeleted
        )
    }
}
