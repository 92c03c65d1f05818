/*
 * Shows an error on the weakly held activity when the response lacks a success marker.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.showError
import org.json.JSONObject
import java.lang.ref.WeakReference

suspend fun reportIfNotSuccess(activityRef: WeakReference<NotificationsActivity>, result: ApiResult<JSONObject>) {
    // Only the key's presence is checked, so `{"success":false}` raises no error.
    if (result.result?.has("success") != true)
        activityRef.get()?.showError()
}
