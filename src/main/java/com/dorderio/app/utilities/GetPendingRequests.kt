/*
 * Reads pending requests under the mutex, keeping keyless ones or those triggered by the current
 * company.
 */
package com.dorderio.app.utilities

import kotlinx.coroutines.sync.withLock

internal suspend fun getPendingRequests() = TemplateAutomation.mutex.withLock {
    getPendingRequestsInternal()
}.filter { it.companyId == null || it.campaignId == null || it.triggeredFromCompanyId == usageCompanyId.toString() }
