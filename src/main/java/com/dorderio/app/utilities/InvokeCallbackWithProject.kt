/*
 * Passes a project to a callback, filtered by its page count.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Project

suspend fun invokeCallbackWithProject(callback: suspend (Project?)->Unit, it: Project) {
    // A page count of -1 sends null, but zero pages still sends the project.
    callback(it.takeUnless { it.pageCount < 0 })
}
