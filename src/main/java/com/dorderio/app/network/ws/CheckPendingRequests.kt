/*
 * Closes the pinger's socket when pending requests are null or empty.
 */
package com.dorderio.app.network.ws

import com.dorderio.app.utilities.TemplateAutomation

suspend fun checkPendingRequests() {
    if (TemplateAutomation.getPendingRequests().isNullOrEmpty())
        PendingDesignWsPinger.closeSocket()
}
