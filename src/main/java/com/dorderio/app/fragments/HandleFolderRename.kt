/*
 * Applies the result of a folder rename. On status 200 it stores the new name, re-caches the
 * folder list held under the key, refreshes the row and posts a delayed update event tagged with
 * the fragment hash. On any other status it shows an error. In both cases it makes the name
 * editable again and reloads.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.ProjectFolder
import com.dorderio.app.model.cacheFolders
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.showError
import org.json.JSONObject

internal fun ProjectFolders.handleFolderRename(
    item: ProjectFolder,
    text: String,
    dataKey: String,
    fragmentHashCode: Int,
    viewHolder: ProjectFolders.ViewHolder,
    r: ApiResponse<JSONObject>
) {
    if (r.status == 200) {
        item.folderName = text
        Cache.folderItems[dataKey]?.let { cacheFolders(dataKey, it) }
        notifyItemChanged(item)
        BusEvent("cmdUpdateProjectFolders", fragmentHashCode).postDelayed()
    } else {
        showError()
    }

    viewHolder.setNameFocusable(true)
    reloadAndNotify()
}
