/*
 * Calls the given callback once with null instead of a project.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Project

suspend fun invokeCallbackWithNull(callback: suspend (Project?)->Unit) {
    callback(null)
}
