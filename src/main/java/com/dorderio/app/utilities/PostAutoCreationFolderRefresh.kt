package com.dorderio.app.utilities

import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.DesignStatusMessage
import com.dorderio.app.model.ProjectFolder

/**
 * Posts automation progress, if any, and requests folder refresh.
 * @param progressPercent Progress value passed to the BusEvent as is; null posts no progress.
 */
fun postAutoCreationFolderRefresh(progressPercent: Int?, folder: ProjectFolder?, message: DesignStatusMessage, folderId: Long) {
    // With null progress only the refresh is posted. Otherwise progress goes first, tagged with
    // the folder's name.
    progressPercent?.let { p -> BusEvent(
        "cmdAutomationProgress",
        folder?.folderName,
        p,
        null,
        message,
        null, null, null, null, null, null
    ).postDelayed() }

    // The refresh is always posted, keyed by folderId alone.
    BusEvent(
        "cmdRefreshProjects",
        id = folderId
    ).postDelayed()
}
