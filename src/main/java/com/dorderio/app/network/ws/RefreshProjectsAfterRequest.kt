/*
 * Posts a delayed bus event that asks to refresh a folder's projects.
 */
package com.dorderio.app.network.ws

import com.dorderio.app.model.BusEvent

suspend fun refreshProjectsAfterRequest(folderId: Long) {
    BusEvent("cmdRefreshProjects", id = folderId).postDelayed()
}
