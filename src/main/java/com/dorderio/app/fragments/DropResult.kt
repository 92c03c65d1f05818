/*
 * Applies the outcome of a folder move to the cached folder lists and to this screen. On status
 * 200 the item is removed from the list cached under dataKey and inserted into the list under
 * newDataKey in ascending folderId order. Each cached list is first copied into a mutable list and
 * stored back before it is edited. The fragment then removes the item or reloads, depending on
 * which key it shows, and posts a bus event. Any other status shows an error.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.ProjectFolder
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.showError
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.logThrowable
import org.json.JSONObject
import java.util.concurrent.CancellationException

private suspend fun ProjectFolders.dropResult(dataKey: String, newDataKey: String, item: ProjectFolder, vh: ProjectFolders.ViewHolder?, result: ApiResponse<JSONObject>) {
    if (result.status == 200) {
        // When nothing is cached under dataKey, the chain stops at null and no removal happens.
        Cache.folderItems[dataKey]?.toMutableList()?.also { Cache.folderItems[dataKey] = it }?.run {
            try {
                // A missing folder gives index -1, whose failed removal is only logged
                removeAt(indexOfFirst { it.folderId == item.folderId })
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                logThrowable(6, e)
            }
        }

        // Example: for folderIds [1, 3, 5] and an item with folderId 4, i is 2 and the list
        // becomes [1, 3, 4, 5].
        Cache.folderItems[newDataKey]?.toMutableList()?.also { Cache.folderItems[newDataKey] = it }?.run {
            // Inserts before the first item with a larger folderId, keeping the list ascending.
            // If no item is larger, the item is appended.
            val i = indexOfFirst { it.folderId > item.folderId }

            if (i > -1)
                add(i, item)
            else
                add(item)
        }

        // If neither key matches this fragment's dataKey, only the caches change.
        when (dataKey) {
            this.dataKey -> remove(item)
            else -> if (newDataKey == this.dataKey) {
                reloadAndNotify()
                onRefresh()
            }
        }

        BusEvent("cmdUpdateProjectFolders", hashCode()).postDelayed()
    } else {
        showError()
    }

    // This runs for both success and error, so the name becomes focusable again and refresh
    // finishes either way.
    vh?.setNameFocusable(true)
    (parentFragment as? Recycler<*> ?: this).finishRefresh()
}
