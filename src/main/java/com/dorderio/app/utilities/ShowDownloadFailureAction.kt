/*
 * Runs the download-failure callback for the project in a coroutine launched from the scope tied
 * to this alert.
 */
package com.dorderio.app.utilities

import androidx.appcompat.app.AlertDialog
import com.dorderio.app.model.Project
import com.dorderio.core.util.AlertCompat
import com.dorderio.core.util.launchIn
import com.dorderio.core.util.scopeOf

suspend fun AlertCompat<out AlertDialog>.showDownloadFailureAction(callback: suspend (Project) -> Unit, project: Project) {
    scopeOf(this).launchIn {
        downloadFailureCallback(callback, project)
    }
}
