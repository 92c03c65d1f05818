/*
 * After a follow request, a success marker makes it clear progress, refresh the activity and
 * record the following status for the user or item. Otherwise it shows an error if progress was
 * visible.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialNotification
import com.dorderio.app.model.updateFollowingStatus
import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.showError
import org.json.JSONObject
import java.lang.ref.WeakReference

suspend fun NotificationsActivity.updateFollowStatusOnSuccess(activityRef: WeakReference<NotificationsActivity>, item: SocialNotification, result: ApiResult<JSONObject>) {
    // Presence of the key counts as success, whatever its value.
    if (result.result?.has("success") == true) {
        activityRef.get()?.hideProgress()
        activityRef.get()?.refresh()
        // Users are identified by the follower's id, anything else by the item id
        val id = if (item.objectType == "USER") item.followerId else item.itemId
        // A null id skips the status update while the refresh still happens.
        if (id != null) {
            updateFollowingStatus(id, 3, true)
        }
    } else if (hideProgress()) {
        activityRef.get()?.showError()
    }
}
