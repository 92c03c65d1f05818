package com.dorderio.app.utilities

import com.dorderio.app.model.PendingDesignRequest

/**
 * Clears the stored pending requests and returns an empty list.
 */
fun clearPendingRequests(): List<PendingDesignRequest> {
    // Passing null clears the stored requests, so the caller can assign the returned empty list
    // and stay in step.
    TemplateAutomation.saveRequests(null) // clear
    return emptyList()
}
