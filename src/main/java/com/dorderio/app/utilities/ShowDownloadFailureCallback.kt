/*
 * Invokes the callback with the project and returns its result.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Project

suspend fun downloadFailureCallback(callback: suspend (Project) -> Unit, project: Project) =
    callback(project)
