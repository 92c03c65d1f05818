package com.dorderio.app.utilities

import com.dorderio.app.model.PendingDesignRequest
import kotlinx.coroutines.sync.withLock

/**
 * Holds the mutex across read and save, so concurrent updates can't overwrite each other's lists.
 */
internal suspend fun addOrUpdatePendingDesignRequest(updateRequest: PendingDesignRequest) = TemplateAutomation.mutex.withLock {
    val requests = getPendingRequestsInternal().toMutableList()

    // Without company and campaign keys, reuse the latest placeholder request
    val existing = requests.firstOrNull { it.id == updateRequest.id } ?:
        if (updateRequest.companyId == null || updateRequest.campaignId == null)
            requests.lastOrNull { it.id == "###TEMP###" }
        else
            null

    // Keeps the trigger company of a replaced request; new requests take the current company id.
    updateRequest.triggeredFromCompanyId = existing?.triggeredFromCompanyId ?: usageCompanyId.toString()

    if (existing != null)
        // Replaces in place so list order is kept; otherwise the request is appended.
        requests[requests.indexOf(existing)] = updateRequest
    else
        requests += updateRequest

    TemplateAutomation.saveRequests(requests)
}
