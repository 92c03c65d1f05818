/*
 * Suspending helper that calls a nullable-Project callback with the given project.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Project

private suspend fun (suspend (Project?) -> Unit).invokeCallback(project: Project?) {
    invoke(project)
}
