/*
 * Handles a JSONObject delete response in the same way as the JSONArray variant: progress is
 * hidden, and status 204 or 404 shows a finished toast and deletes locally. Any other status shows
 * an error.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.showError
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.showToastRes
import org.json.JSONObject

fun Project.deleteProjectOnServerAndFromFeedResultAlt(
    activity: ToolbarActivity?,
    context: Context?,
    result: ApiResponse<JSONObject>
) {
    activity?.hideProgress()

    if (result.status == 204 || result.status == 404) {
        activity.showToastRes(R.string.finished)

        // With a null context, only the toast runs and the project stays local.
        if (context != null)
            deleteAndNotify(context, this)
    } else {
        activity?.showError()
    }
}
