/*
 * After a two-second wait, resumes client-side rendering with progress 0 and the reason "show
 * in-progress snackbar", but only if the SVGs have not loaded by then. The Ref holders and arrays
 * are mutable state shared with the rest of the rendering flow, so the check sees whatever that
 * flow has set during the wait.
 */
package com.dorderio.app.network

import com.dorderio.app.model.Project
import com.dorderio.app.model.SvgData
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun DownloadProjectService.showInProgressSnackbarDelayedOnClient(
        loadedSvgs: Ref.BooleanRef,
        requestId: String,
        svgDataForPage: Map<Long, SvgData>,
        pages: IntArray,
        fontSources: Ref.IntRef,
        waitingFonts: Ref.IntRef,
        imageUrlsToReplace: Ref.IntRef,
        waitingUrlReplacements: Ref.IntRef,
        inProgressSnackbarWasShown: Ref.BooleanRef,
        progressUpdated: BooleanArray,
        project: Project
    ) {
        // The delay suspends, so if the coroutine is cancelled during the wait, the loaded check
        // and the follow-up call are skipped.
        delay(2000)

        if (!loadedSvgs.element)
            continueRenderingOnClient(requestId, loadedSvgs, svgDataForPage, pages, fontSources, waitingFonts, imageUrlsToReplace, waitingUrlReplacements, inProgressSnackbarWasShown, progressUpdated, project, 0f, "show in-progress snackbar")
    }
