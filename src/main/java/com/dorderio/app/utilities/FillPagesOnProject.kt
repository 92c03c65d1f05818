package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectPage
import com.dorderio.core.util.logThrowable
import java.io.File
import java.net.URL
import java.util.concurrent.CancellationException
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

/**
 * Makes the PDF [project] ready to open: its pages come from the local file or, with [download],
 * from the downloaded one. [callback] gets the project, or null when it cannot be read.
 */
suspend fun Context.preparePdfProject(
    project: Project,
    download: Boolean,
    connection: HttpURLConnection?,
    scope: CoroutineScope,
    callback: suspend (Project?) -> Unit
) = fillPagesOnProject(scope, project, project, download, connection, callback)

/**
 * Reads the pages of the PDF of [project] into it and hands it to [callback]: the project's own
 * file, or else what [connection] delivers, saved in [folder]. Null goes to [callback] when there
 * is no readable PDF.
 */
private suspend fun Context.fillPagesFromFile(
    project: Project,
    folder: File,
    connection: HttpURLConnection?,
    callback: suspend (Project?) -> Unit
) {
    val file = File(project.filePath).takeIf { project.filePath.isNotEmpty() && it.exists() }
        ?.also { connection?.disconnect() }
        ?: connection?.let { c ->
            try {
                File(folder, project.fileName).also { out ->
                    c.inputStream.use { input -> out.outputStream().use { input.copyTo(it) } }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                logThrowable(5, t)
                null
            } finally {
                c.disconnect()
            }
        }

    val pages = file?.let { pdfFile ->
        openPdfDocument(pdfFile, project.title, project)?.use { pdf ->
            val count = pdf.getPageCount()
            if (count <= 0) null
            else (0 until count).map { index ->
                val size = pdf.getPageSize(index, "pt")
                ProjectPage().apply {
                    width = size.width.toDouble()
                    height = size.height.toDouble()
                }
            }
        }
    }

    if (file == null || pages == null) {
        callback(null)
        return
    }

    if (project.filePath.isEmpty())
        project.filePath = file.path
    project.updatePages(pages)
    callback(project)
}

/** Downloads the PDF of [project] from its url and reads its pages as [fillPagesFromFile] does. */
private suspend fun Context.fillPagesByDownloading(project: Project, callback: suspend (Project?) -> Unit) {
    val connection = withContext(networkDispatcher) {
        try {
            (URL(project.url).openConnection() as HttpURLConnection).takeIf {
                (it.responseCode in 200..299).also { ok -> if (!ok) it.disconnect() }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logThrowable(5, t)
            null
        }
    }

    if (connection == null)
        callback(null)
    else
        withContext(fileDispatcher) {
            fillPagesFromFile(project, createTempPdfFile(), connection, callback)
        }
}
