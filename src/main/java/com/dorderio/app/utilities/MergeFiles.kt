package com.dorderio.app.utilities

import androidx.fragment.app.Fragment
import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity

/** Starts merging [projects] into one PDF, in their order; false when the screen is gone and nothing started. */
fun Fragment.mergeFiles(projects: List<Project>, via: String): Boolean {
    val activity = activity as? ToolbarActivity ?: return false
    ScheduledMerge.start(activity, projects, via)
    return true
}
