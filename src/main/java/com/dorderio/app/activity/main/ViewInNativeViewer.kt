package com.dorderio.app.activity.main

import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProjectInCache
import com.dorderio.app.utilities.openProject
import com.dorderio.app.utilities.showNotFound
import java.lang.ref.WeakReference

/**
 * Caches the loaded [project] and, while this activity is still alive, opens it through [activityRef]
 * or reports that it could not be found.
 */
private fun NotificationsActivity.viewInNativeViewer(
    project: Project?,
    activityRef: WeakReference<NotificationsActivity>
) {
    // The cache is updated even when the activity is gone, so the loaded project is kept either
    // way.
    if (project != null) updateProjectInCache(project, moveToTop = false)

    // Opening or reporting is skipped once the activity is no longer alive; the weak reference may
    // also be cleared.
    if (isAlive()) {
        if (project != null)
            activityRef.get()?.openProject(project, requestCode = 1)
        else
            activityRef.get()?.showNotFound()
    }
}
