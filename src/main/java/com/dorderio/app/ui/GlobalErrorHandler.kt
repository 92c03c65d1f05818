/*
 * Declares a suspending hook for reacting to server downtime errors.
 */
package com.dorderio.app.ui

import com.dorderio.app.model.ServerDowntime

interface GlobalErrorHandler {

    suspend fun handleServerStatusError(error: ServerDowntime)
}
