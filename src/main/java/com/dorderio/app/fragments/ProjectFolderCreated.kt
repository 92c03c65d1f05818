/*
 * Applies a folder-creation result: success updates the cache, updates the list when keys match
 * and posts an update event; failure shows an error; reload runs either way.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.ProjectFolder
import com.dorderio.app.model.cacheFolders
import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.showError

internal suspend fun ProjectFolders.onFolderCreated(apiResult: ApiResult<ProjectFolder>, dataKey: String, fragmentHashCode: Int) {
    apiResult.result?.let { it ->
        Cache.folderItems[dataKey]?.let { folders ->
            cacheFolders(dataKey, folders + it)
        }

        if (dataKey == this.dataKey)
            add(0, it)

        BusEvent("cmdUpdateProjectFolders", fragmentHashCode).postDelayed()
    } ?: run {
        showError()
    }

    reloadAndNotify()
}
