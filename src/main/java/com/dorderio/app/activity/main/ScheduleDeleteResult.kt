package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.confirmRetry
import com.dorderio.businesscards.R
import com.dorderio.core.util.showToastOnUiThread
import com.dorderio.core.base.getStringRes
import org.json.JSONObject

/**
 * Only a 200 status counts as success; any other status is treated as a failure.
 */
suspend fun SchedulePostActivity.handleScheduleDeleteResult(result: ApiResponse<JSONObject>, callback: ((Boolean) -> Unit)?) {
    val pass = result.status == 200

    if (callback != null) {
        // The caller takes over; the pending request count is left as it is
        callback(pass)
        return
    } else if (!pass) {
        // On failure with no callback, the user is asked whether to retry, and a toast appears
        // only if they decline.
        val retry = confirmRetry(this)
        if (!retry) {
            showToastOnUiThread(
                getStringRes(R.string.terrible_failure) + "\n" +
                        getStringRes(R.string.please_try_again_soon)
            )
        }
    } else {
        allFailed = false
    }

    // The count is shared across requests, so the decrement is locked on the activity before
    // onRequestDone checks it.
    synchronized(this) {
        --pendingRequestCount
    }

    onRequestDone()
}
