package com.dorderio.app.activity.main

import com.dorderio.app.model.updateProjectInCaches
import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.showError
import com.dorderio.businesscards.R
import com.dorderio.core.util.showToastRes
import org.json.JSONObject

/** Applies [title] to the project if the request succeeded, then refreshes the screen and runs any pending action. */
internal fun ExportActivity.onTitleUpdated(result: ApiResult<JSONObject>, title: String) {
  if (result.status == 200) {
    project.title = title
    updateProjectInCaches(this, project)
    showToastRes(R.string.finished)
  } else
    showError()

  // Reload and title refresh happen on both success and failure.
  reload()

  setTitle(project.title)

  // The pending action runs after the reload, once per update.
  pendingAction?.invoke()
  // Cleared after running so a later update does not repeat it.
  pendingAction = null
}
