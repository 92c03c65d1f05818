package com.dorderio.app.network

import android.content.Context
import com.dorderio.app.model.ProjectFolder

/**
 * The file picker prompt gets the project title only when path is one of processedPaths; otherwise
 * it is null.
 */
private fun OnDownload.showDownloadedFromExecute(
    context: Context,
    downloadId: Long?,
    url: String,
    path: String,
    processedPaths: List<String>,
    requestId: String?,
    sharing: Boolean,
    projectFolder: ProjectFolder?
) = OnDownload.showDownloaded(
    context = context,
    downloadId = downloadId,
    url = url,
    path = path,
    paths = processedPaths,
    name = processedPaths.takeIf { path in it }?.let { project.title },
    requestId = requestId,
    sharing = sharing,
    printOrder = printOrder,
    project = project,
    pages = pages,
    projectFolder = projectFolder
)
