/*
 * PDF projects open via openPdf on the toolbar activity, if one exists; other projects log usage,
 * post a cmdDestroyEditor bus event and start DesignEditorActivity with the project as JSON.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.MediaItem
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.logUsage
import com.dorderio.app.utilities.openPdf
import com.dorderio.core.util.intentFor

suspend fun Projects.openDesignEditor(project: MediaItem) {
    val p = project as Project

    if (p.isPdf)
        toolbarActivity?.openPdf(p, via, false, true)
    else {
        logUsage()
        BusEvent("cmdDestroyEditor").postDelayed()
        intentFor<DesignEditorActivity>(Pair("argProject", p.toJson()))?.let { startActivity(it) }
    }
}
