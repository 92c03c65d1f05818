/*
 * Caches the project and, unless it is local-only, calls recreateAndRestore.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.cacheProject

fun PageOrder.checkProject() {
    // Cache the project
    activity.cacheProject(project, true)
    if (!project.isLocalOnly) {
        recreateAndRestore()
    }

}
