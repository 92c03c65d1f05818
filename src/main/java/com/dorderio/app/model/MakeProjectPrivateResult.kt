/*
 * Builds the completion for a make-private request. It hides progress, and on status 200 clears
 * the public and team-shared flags and caches the project; any other status shows an error
 * message.
 */
package com.dorderio.app.model

import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.showMessageRes
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.showToastRes
import org.json.JSONObject

fun ToolbarActivity.makeProjectPrivateResult(project: Project): suspend (ApiResponse<out JSONObject>) -> Unit = { result ->
    hideProgress()

    if (result.status == 200) {
        showToastRes(R.string.finished)
        project.isPublic = false
        project.isTeamShared = false
        cacheProject(project)
    } else
        showMessageRes(R.string.could_not_change_privacy)
}
