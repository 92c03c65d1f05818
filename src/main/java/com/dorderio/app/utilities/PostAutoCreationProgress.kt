package com.dorderio.app.utilities

import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.DesignStatusMessage

/**
 * Posts automation progress (no folder refresh).
 * @param progressPercent Progress value passed to the BusEvent as is.
 */
fun postAutoCreationProgress(
    progressPercent: Int,
    message: DesignStatusMessage,
    loadingPreview: Boolean,
) {
    // Positional arguments put progress third, the status message fifth and loadingPreview tenth;
    // reordering the BusEvent parameters would silently shift them.
    BusEvent(
        "cmdAutomationProgress",
        null,
        progressPercent,
        null,
        message,
        null, null, null, null,
        loadingPreview,
        null
    ).postDelayed()
}
