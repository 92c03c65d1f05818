/*
 * Handles a fetched project for editing a scheduled post. It hides the progress indicator,
 * refreshes the caches and opens SchedulePostActivity with the project JSON, the serialized post,
 * the date and the duplicate flag. A null project finishes with an error instead. If the post's
 * pageId is no longer among the project's pages, a toast is shown; a plain edit still opens, but a
 * duplicate does not.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.activity.main.SchedulePostActivity
import com.dorderio.app.model.Project
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.model.updateProjectInCaches
import com.dorderio.app.utilities.finishWithError
import com.dorderio.businesscards.R
import com.dorderio.core.util.itemToString
import com.dorderio.core.util.showToast
import com.dorderio.core.util.startActivity
import java.util.Date

suspend fun Schedule.handleEditProject(
    project: Project?,
    edit: ScheduledPost,
    date: Date?,
    duplicate: Boolean
) {
    setMainProgressVisibility(View.GONE)

    // Runs before the branch, so the cache is updated even when the page is missing.
    if (project != null) updateProjectInCaches(activity, project)

    when {
        project == null -> finishWithError()
        project.pages.any { it.pageId == edit.pageId } -> startActivity<SchedulePostActivity>(
            "argProject" to project.toJson(),
            "item" to itemToString(edit),
            "DATE" to date,
            "DUPLICATING" to duplicate
        )
        else -> {
            showToast(R.string.this_design_does_not_exist_anymore)

            if (!duplicate) {
                startActivity<SchedulePostActivity>(
                    "argProject" to project.toJson(),
                    "item" to itemToString(edit),
                    "DATE" to date,
                    "DUPLICATING" to duplicate
                )
            }
        }
    }
}
