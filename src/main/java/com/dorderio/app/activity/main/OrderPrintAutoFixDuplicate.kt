/*
 * Handles a failed duplicate step of the print-page auto fix. run sets progress visibility, then
 * either finishes the activity or shows a support prompt whose fix dialog sends contactSupport a
 * report with the duplicate result's status and payload.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.shouldFinishForUsage
import com.dorderio.app.utilities.showSupportPrompt
import org.json.JSONObject

private class OrderPrintAutoFixDuplicate(
    private val activity: OrderPrintActivity,
    private val duplicateResult: ApiResult<JSONObject>
) {
    suspend fun run() {
        // Runs before the branch, so the progress change applies on both paths.
        activity.setProgressVisibility(8)

        if (shouldFinishForUsage(activity)) {
            activity.finish()
        } else {
            showSupportPrompt(
                activity,
                onFinish = OrderPrintCloseAction(activity),
                showFixDialog = { showDuplicateFixDialog(activity, duplicateResult) }
            )
        }
    }

    companion object {
        private fun showDuplicateFixDialog(
            activity: OrderPrintActivity,
            duplicateResult: ApiResult<JSONObject>
        ) = contactSupport(
            activity,
            onReport = { it reportDuplicateDelete duplicateResult }
        )

        /**
         * Fills the report in place; the chained put works because JSONObject.put returns the same
         * object.
         */
        private infix fun JSONObject.reportDuplicateDelete(duplicateResult: ApiResult<JSONObject>) {
            put("reason", "print_pages_auto_fix_duplicate_${duplicateResult.status}")
                .put("http_result", duplicateResult.result)
        }
    }
}
