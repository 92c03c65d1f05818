/*
 * Waits three seconds, then removes the company from the app repository.
 */
package com.dorderio.app.network.ws

import com.dorderio.app.Dorderio
import kotlinx.coroutines.delay

suspend fun removeCompanyAfterDelay(companyId: Long) {
    delay(3000L)
    Dorderio.repository.removeCompany(companyId)
}
