/*
 * Reports a failed request, but only while progress was showing.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.showError
import org.json.JSONObject
import java.lang.ref.WeakReference

suspend fun NotificationsActivity.reportIfNotSuccessWhileActive(activityRef: WeakReference<NotificationsActivity>, result: ApiResult<JSONObject>) {
    // `hideProgress()` always runs first; the error follows only if it returned true and success
    // is false, missing, or the result is null.
    if (hideProgress() && result.result?.optBoolean("success") != true) {
        val activity = activityRef.get()
        if (activity != null)
            activity.showError()
    }
}
