/*
 * Settles a license payment once the server has answered. If access to the upsell model is
 * confirmed, the upsell price is cleared and the flow moves on to paying with credits. Otherwise
 * the payment is marked incomplete and the progress view is hidden. The user then gets a retry
 * offer or an error dialog whose buttons resend the saved request or send a support report with
 * the failed HTTP result.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.test.feedback
import com.dorderio.app.utilities.test.upgrade
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.log
import com.dorderio.core.util.setViewVisibility
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.showAlertButtons
import org.json.JSONObject

internal fun LicensePayment.resendPaymentRequest(joResponse: JSONObject?, joParams: JSONObject?) {
    // Without saved parameters there is nothing to resend, so the call does nothing.
    handleResponse(joResponse, joParams ?: return)
}

internal fun LicensePayment.showPaymentErrorDialog(
    joResponse: JSONObject?,
    joParams: JSONObject?,
    result: ApiResult<Any?>,
    licensed: Boolean
) {
    // The dialog appears only for a licensed purchase, and the failure path below always passes
    // true here.
    if (licensed) (activity?.showAlert(
        getStringWithArgs(R.string.something_went_wrong_please_contact_s, getStringRes(R.string.premium_at_app_com))
    ) {
        positiveButton(R.string.retry) {
            resendPaymentRequest(joResponse, joParams)
        }

        neutralButton(getStringWithArgs(R.string.contact_s, SupportContact.email)) {
            sendPurchaseFeedback(result, it)
        }
    }).showAlertButtons(
        upgrade.button.retry.key,
        negativeButtonKey = feedback.button.contact.key
    )
}

private fun LicensePayment.sendPurchaseFeedback(
    result: ApiResult<Any?>,
    it: DialogInterface
) {
    log("Stripe subscription purchase failed, sending feedback")
    activity?.sendSupportRequest(Support.PURCHASE) {
        // The report carries the status and, when the result is a JSON object, its "roles" array
        // (or the whole object if that array is absent); any other result is sent as text.
        it.put("roles_http_status", result.status)
        (result.result as? JSONObject)?.let { joRoles ->
            it.put("roles_http_result", joRoles.optJSONArray("roles") ?: result.result)
        } ?: it.put("roles_http_result", result.result?.toString())
    }
}

internal suspend fun LicensePayment.resumeWithResult(
    result: ApiResult<Any?>,
    licensed: Boolean,
    joResponse: JSONObject?,
    joParams: JSONObject?
) {
    // Both conditions must hold, so a licensed answer still takes the failure branch when there is
    // no current company or it lacks access to upsellModel.
    val trueAccess = licensed && currentCompany()?.hasAccess(upsellModel) == true

    if (trueAccess) {
        upsellPrice = 0.0
        updateCredits()
        refreshUi()
        startCreditPayment(true)
    } else {
        onPaymentComplete(false)
        mainProgress?.setViewVisibility(View.GONE)
        handleLicenseFailure(activity, result.retryable, { resendPaymentRequest(joResponse, joParams) }, { showPaymentErrorDialog(joResponse, joParams, result, it) })
    }
}

/**
 * A license purchase the server did not confirm: a failure that may pass (no answer, a timeout)
 * offers to try again; any other shows the payment error with the option to contact support.
 * Nothing is shown once the activity is gone.
 */
private fun handleLicenseFailure(activity: Activity?, retryable: Boolean, retry: () -> Unit, showError: (Boolean) -> Unit) {
    if (activity == null || activity.isFinishing) return
    if (retryable) activity.offerSupportOrRetry(onRetry = retry) else showError(true)
}
