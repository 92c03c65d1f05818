/*
 * Runs after a request: on success it clears progress, refreshes the activity and schedules a
 * project refresh; otherwise it reports an error.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResult
import com.dorderio.app.scheduleTask
import com.dorderio.app.utilities.showError
import org.json.JSONObject
import java.lang.ref.WeakReference

suspend fun NotificationsActivity.refreshOnSuccess(activityRef: WeakReference<NotificationsActivity>, result: ApiResult<JSONObject>) {
    // `optBoolean` yields false for a missing or non-boolean key, and a null result also lands in
    // the else branch.
    if (result.result?.optBoolean("success") == true) {
        activityRef.get()?.hideProgress()
        activityRef.get()?.refresh()
        "cmdRefreshProjects".scheduleTask()
    } else if (hideProgress()) {
        activityRef.get()?.showError()
    }
}
