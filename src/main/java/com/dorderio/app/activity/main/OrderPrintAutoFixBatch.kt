/*
 * Handles a print-page auto fix by batch deletion that did not fully succeed. run either finishes
 * the activity when shouldFinishForUsage says so, or shows a support prompt whose fix dialog opens
 * contactSupport. The report names the status of the first failed deletion and carries the payload
 * of the whole result.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.shouldFinishForUsage
import com.dorderio.app.utilities.showSupportPrompt
import org.json.JSONArray
import org.json.JSONObject

private class OrderPrintAutoFixBatch(
    private val activity: OrderPrintActivity,
    private val batchDeleteResults: List<ApiResult<JSONObject>>,
    private val wholeResult: ApiResult<JSONArray>
) {
    /**
     * Suspends, so it must be called from a coroutine.
     */
    suspend fun run() {
        if (shouldFinishForUsage(activity)) {
            activity.finish()
        } else {
            showSupportPrompt(
                activity,
                onFinish = OrderPrintFinishAction(activity),
                showFixDialog = { showFixFailureDialog(activity, batchDeleteResults, wholeResult) }
            )
        }
    }

    companion object {
        private fun showFixFailureDialog(
            activity: OrderPrintActivity,
            batchDeleteResults: List<ApiResult<JSONObject>>,
            wholeResult: ApiResult<JSONArray>
        ) = contactSupport(activity, onReport = { report ->
            // Reports the first deletion that did not succeed; throws if there is none.
            val result = batchDeleteResults.first { it.result?.optString("status") != "success" }
            report.put("reason", "print_pages_auto_fix_delete_${result.status}")
                .put("http_result", wholeResult.result)
        })
    }
}
