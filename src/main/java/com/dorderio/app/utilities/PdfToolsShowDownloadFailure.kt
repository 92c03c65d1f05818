/*
 * Calls the given callback once with null in place of a Project.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Project

suspend fun showDownloadFailureCallback(callback: suspend (Project?) -> Unit) {
    callback(null)
}
