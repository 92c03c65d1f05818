/*
 * Processes a JSON API reply for a project: the progress indicator is hidden first so it
 * disappears in both branches, then a true success flag shows a finished toast and calls
 * deleteAndNotify, while anything else shows a connection error.
 */
package com.dorderio.app.model

import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.showConnectionError
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.showToastRes
import org.json.JSONObject

class ProjectRemoveYourselfResultHandler(
    private val activity: ToolbarActivity,
    private val project: Project
) {
    suspend operator fun invoke(result: ApiResponse<JSONObject?>) {
        activity.hideProgress()

        // A null body or a missing success key makes this comparison false, so both go to the
        // connection-error branch.
        if (result.result?.optBoolean("success") == true) {
            activity.showToastRes(R.string.finished)
            deleteAndNotify(activity, project)
        } else {
            activity.showConnectionError()
        }
    }
}
