/*
 * Routes a pages press on a cell: non-projects and PDF projects go to their own handlers, and
 * other projects open page order for pro users or once confirmed.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Dorderio
import com.dorderio.app.model.MediaItem
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.awaitConfirmation
import com.dorderio.core.util.ioDispatcher

import kotlinx.coroutines.withContext

suspend fun Projects.cellPagesPress(project: MediaItem) {
    val p = project as? Project ?: return handleNonProject(project)

    if (p.isPdf)
        handlePdfProject(p)
    else {
        // The session is read on the IO dispatcher.
        val isPro = withContext(ioDispatcher) { Dorderio.session().isProUser }

        if (isPro)
            showPageOrderFor(p)
        else if (awaitConfirmation())
            showPageOrderFor(p)
    }
}
