/*
 * Loads pending requests on the IO dispatcher from the in-memory list or the stored JSON, removes
 * invalid or expired entries, and saves the result. It also sends a project refresh event whenever
 * entries were removed.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.PendingDesignRequest
import com.dorderio.core.base.deserializeOrThrow
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The *Internal equivalent of getPendingRequests which doesn't use the Mutex for use within block passed to withLock
internal suspend fun getPendingRequestsInternal() = withContext(Dispatchers.IO) {
    val requests = TemplateAutomation.requests ?:
        prefs.getString("prefsKeyAutoCreateRequests", "[]")!!.deserializeOrThrow<List<PendingDesignRequest>>("[]")
    
    val sorted = if (requests.isEmpty()) {
        TemplateAutomation.saveRequests(requests)
        emptyList()
    } else {
        // Keeps only requests with an id and type that were created less than 600,000 ms ago, so a
        // request created eleven minutes ago is dropped.
        val validated = requests.filterTo(mutableListOf()) { pendingRequest ->
            pendingRequest.id != null &&
            pendingRequest.type != null &&
            pendingRequest.creationTimeMs + 10 * 60 * 1000 > System.currentTimeMillis()
        }

        // A shorter list means entries were removed, so the trimmed list is saved and the refresh
        // event is sent on the main dispatcher.
        if (validated.size < requests.size) {
            TemplateAutomation.saveRequests(validated)

            withContext(mainDispatcher) {
                BusEvent("cmdRefreshProjects").send()
            }
        } else {
            TemplateAutomation.saveRequests(requests)
        }
        
        validated
    }
    
    sorted
}
