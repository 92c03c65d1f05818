package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Project
import com.dorderio.businesscards.R
import com.dorderio.core.base.findActivity
import com.dorderio.core.util.closeConnection
import com.dorderio.core.util.createAlertFromRes
import com.dorderio.core.util.fileDispatcher
import com.dorderio.core.util.isStationaryNetworkActive
import com.dorderio.core.util.networkDispatcher
import com.dorderio.core.util.setPositiveButton
import com.dorderio.core.util.showAlert
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Routes a project to the callback: usable pages go straight through, otherwise pages are read
 * from the local file or downloaded, or null is passed on.
 */
suspend fun Context.fillPagesOnProject(
    scope: CoroutineScope,
    project: Project?,
    originalProject: Project,
    downloadIfMissing: Boolean,
    connection: HttpURLConnection?,
    callback: suspend (Project?) -> Unit,
) {
    when {
        project != null && project.pageCount > 0 -> {
            // The connection is closed in a separate coroutine so the callback is not delayed by
            // it.
            scope.launch { connection?.closeConnection() }
            callback(project)
            // Saving comes after the callback, so the callback runs before the project is stored.
            Project.save(project, this, userPreferences())
        }
        // A project with zero or negative pages is reported as unreadable, and the alert only
        // shows when a download was asked for.
        project != null -> {
            scope.launch { connection?.closeConnection() }

            if (downloadIfMissing)
                createAlertFromRes(R.string.unsupported_file_format, R.string.unable_to_read_selected_pdf) {
                    setPositiveButton { }
                }.showAlert()

            callback(null)
        }
        !downloadIfMissing -> {
            scope.launch { connection?.closeConnection() }
            invokeCallbackWithNull(callback)
        }
        // Without an activity the network check is skipped and the pages are read from the local file
        findActivity() == null || withContext(networkDispatcher) { isStationaryNetworkActive() } -> {
            // Only this branch keeps the connection open, since reading from the file uses it.
            withContext(fileDispatcher) {
                fillPagesFromFile(originalProject, createTempPdfFile(), connection, callback)
            }
        }
        else -> {
            scope.launch { connection?.closeConnection() }

            fillPagesByDownloading(originalProject, callback)
        }
    }
}
