/*
 * Applies the result of a project-options request. A JSON result sets the project's printable
 * flag, refreshes the caches and then shows the options along with the restrictions. A null result
 * hides the main progress indicator and shows an error.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.MediaItem
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProjectInCaches
import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.showError

import org.json.JSONObject

internal class ShowOptionsResultHandler(
    private val project: MediaItem,
    private val projects: Projects,
    private val restrictions: JSONObject?
) {
    suspend operator fun invoke(result: ApiResult<JSONObject>) {
        val json = result.result

        if (json != null) {
            // getBoolean throws JSONException if the key is missing or is not a boolean, so
            // nothing below it runs.
            val isPrintable = json.getBoolean("is_printable")
            (project as Project).printable = isPrintable

            updateProjectInCaches(projects.activity, project)
            projects.showProjectOptions(project, restrictions)
        } else {
            projects.setMainProgressVisibility(8)
            projects.showError()
        }
    }
}
