/*
 * Processes the response to the payment/profiles/me cancellation request and chooses one of four
 * outcomes. It scans the response's "errors" object into a cancelled flag and two error sets. If
 * the request succeeded or the subscription is already cancelled, and there are no errors, it
 * saves the cancelled state and order ids, tracks the feedback and closes the activity with
 * RESULT_OK. If only iTunes errors came back, they are shown in a dialog with clickable links. Any
 * other response goes through logCancelAction, with the status and body attached when there is a
 * body.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.confirmCancellation
import com.dorderio.app.utilities.logCancelAction
import com.dorderio.app.utilities.logCancelResponse
import com.dorderio.app.utilities.pendingOrderIds
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringSet
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.putStringSet
import com.dorderio.core.util.createAlert
import com.dorderio.core.util.setPositiveButton
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.warn
import org.json.JSONObject

/**
 * 处理取消订阅请求（payment/profiles/me）的响应结果。
 */
internal class CancellationResultHandler(
    private val activity: DowngradeActivity,
    private val reason: String?,
    private val comment: String?
) {
    suspend operator fun invoke(result: ApiResult<JSONObject>) {
        activity.isInForeground
        val errors = result.result?.optJSONObject("errors")
        val iTunesErrors = mutableSetOf<String>()
        val otherErrors = mutableSetOf<String>()
        // A 204 with no body counts as cancelled. Success needs a non-empty "success" array, or a
        // cancelled result when the flow was not started from in-app.
        var cancelled = result.status == 204 && result.result == null
        val success = (result.result?.optJSONArray("success")?.length() ?: 0) > 0 || (
            !activity.isFromInApp && cancelled
        )

        // Each error value is sorted in turn. An "Already cancelled" error only sets the flag, so
        // it never blocks the success branch. Values starting with "iTunes", in any case, go to
        // the iTunes set.
        errors?.keys()?.forEach { key ->
            val error = errors.optString(key)
            when {
                error == "Already cancelled" -> cancelled = true
                error.startsWith("iTunes", true)  -> iTunesErrors += error
                else -> otherErrors += error
            }
        }

        // Example: {"errors":{"a":"Already cancelled"}} leaves success false, cancelled true and
        // both sets empty, so this branch runs and shows the already-cancelled toast.
        if ((success || cancelled) && iTunesErrors.isEmpty() && otherErrors.isEmpty()) {
            val prefs = userPrefs
            prefs.putBoolean("prefsKeyCancelledInApp", true)
            // Stores the union of the pending, foreign and account-hold order ids as the cancelled
            // set.
            prefs.putStringSet("prefsKeyCancelledOrderIds", pendingOrderIds +
                prefs.getStringSet("prefsKeyForeignOrderIds") +
                prefs.getStringSet("prefsKeyAccountHoldOrderIds"))

            activity.trackCancellation(reason, comment)

            activity.showToastRes(
                if (success) R.string.thank_you_for_giving_us_feedback
                else R.string.subscription_already_cancelled
            )

            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        } else if (iTunesErrors.isNotEmpty() && otherErrors.isEmpty()) {
            warn("payment/profiles/me returned ${result.status}: ${result.result}")
            showErrorsWithLinks(activity, iTunesErrors)
        } else if (result.result != null) {
            warn("payment/profiles/me returned ${result.status}: ${result.result}")
            activity.logCancelAction("cancel_subscription", method = { showFeedbackDialog(activity, result) })
        } else {
            warn("payment/profiles/me returned ${result.status}: ${result.result}")
            if (!activity.confirmCancellation())
                activity.logCancelAction("cancel_subscription_${result.status}")
        }
    }

    companion object {
        /**
         * 附带响应状态与结果，发送反馈。
         */
        private fun showFeedbackDialog(activity: DowngradeActivity, result: ApiResult<JSONObject>) {
            activity.logCancelResponse { json -> putCancellationDetails(result, json) }
        }

        private fun putCancellationDetails(result: ApiResult<JSONObject>, json: JSONObject) {
            // Adds a fixed reason plus the HTTP status and body to the JSON that logCancelResponse
            // passes in.
            json.put("reason", "cancel_subscription").put("http_status", result.status).put("http_result", result.result)
        }

        // 显示 iTunes 错误，并使其中的链接可点击
        private fun showErrorsWithLinks(activity: DowngradeActivity, errors: Set<String>) {
            (activity.createAlert {
                // Errors are joined one per line. Linkify.ALL turns URLs, email addresses and
                // phone numbers into link spans.
                val text = SpannableString(errors.joinToString(separator = "\n"))
                Linkify.addLinks(text, Linkify.ALL)
                setMessage(text)
                // The button has an empty action, so it only closes the dialog.
                setPositiveButton { }
            }.showAlert()?.findViewById<View>(android.R.id.message) as? TextView)?.movementMethod = LinkMovementMethod.getInstance()
        }
    }
}
