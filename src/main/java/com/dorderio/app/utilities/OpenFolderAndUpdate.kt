/*
 * Navigates to a folder, then refreshes that folder's projects on the IO dispatcher, suspending
 * until the refresh finishes.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.network.ws.refreshProjectsAfterRequest
import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.withContext

suspend fun openFolderAndUpdate(context: Context, folderId: Long) {
    TemplateAutomation.navigateToFolder(context, folderId, true)
    withContext(ioDispatcher) {
        refreshProjectsAfterRequest(folderId)
    }
}
