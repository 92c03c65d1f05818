/*
 * Removes every pending design request with a given id under the TemplateAutomation mutex, saves
 * the remaining list, and reports whether a removed request belongs here. A request belongs when
 * it is a workspace automation or was triggered from the current usageCompanyId. Its project,
 * folder and company ids then fill any null fields of the status message.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.DesignStatusMessage
import com.dorderio.app.model.PendingDesignRequest
import kotlinx.coroutines.sync.withLock

suspend fun removeMatchingPendingRequest(idToRemove: String, message: DesignStatusMessage?): Boolean = TemplateAutomation.mutex.withLock {
    val requests = TemplateAutomation.pendingRequestsInternal().toMutableList()
    val matchingRequests = mutableListOf<PendingDesignRequest>().apply {
        for (request in requests)
            if (request.id == idToRemove)
                add(request)
    }

    if (matchingRequests.isNotEmpty()) {
        requests.removeAll(matchingRequests)
        // The shortened list is saved even when no match qualifies, so false can follow a removal.
        TemplateAutomation.saveRequests(requests)

        // Lazy, so the id is converted only when a non-workspace request has to be checked.
        val companyId by lazy { usageCompanyId.toString() }
        val projectRequest = matchingRequests.firstOrNull {
            it.type == AutomationType.WORKSPACE || it.triggeredFromCompanyId == companyId
        }

        if (projectRequest != null) {
            // Fill in what the status message lacks from the matched request
            if (message != null) {
                if (message.projectId == null) message.projectId = projectRequest.projectId
                if (message.folderId == null) message.folderId = projectRequest.folderId
                if (message.companyId == null) message.companyId = projectRequest.companyId
            }
            return@withLock true
        }
    }

    return@withLock false
}
