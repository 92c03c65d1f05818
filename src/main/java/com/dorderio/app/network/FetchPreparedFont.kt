package com.dorderio.app.network

import com.dorderio.app.model.Project
import com.dorderio.app.model.SvgData
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

/** Reports progress for a fetched font, then records under the render lock whether it failed and that it is no longer awaited. */
suspend fun DownloadProjectService.fetchPreparedFont(format: Format, pages: IntArray, requestId: String, loadedSvgs: Ref.BooleanRef, svgDataForPage: MutableMap<Long, SvgData>, fontSources: Ref.IntRef, waitingFonts: Ref.IntRef, imageUrlsToReplace: Ref.IntRef, waitingUrlReplacements: Ref.IntRef, progressUpdated: BooleanArray, inProgressSnackbarWasShown: Ref.BooleanRef, project: Project, url: String, thisFetch: Any, fontError: Ref.BooleanRef, success: Boolean) {
    // Progress is reported before the shared counters change, so the step runs with the font still
    // counted as waiting.
    continueRenderingOnClient(requestId, loadedSvgs, svgDataForPage, pages, fontSources, waitingFonts, imageUrlsToReplace, waitingUrlReplacements, inProgressSnackbarWasShown, progressUpdated, project, 0f, "prepared font $thisFetch")

    // The error flag and waiting count are shared between concurrent font fetches, so both change
    // together under the render lock.
    DownloadProjectService.renderMutex.withLock {
        if (!success)
            // A failure only ever sets the flag; a later success never clears it.
            fontError.element = true

        // Decremented on success and failure alike, so waiters see every fetch finish.
        waitingFonts.element--
    }
}
