package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.ProjectFolder
import com.dorderio.core.util.normalizedTitle

/** Returns the folder with [folderId] from the cached root folders, fetching and caching them if it is not cached yet. */
suspend fun updateFoldersChildren(folderId: Long): ProjectFolder? {
    // Key combines the normalized screen name with the company, so each company keeps its own root
    // folder list.
    val key = normalizedTitle(Screen.PROJECT_FOLDERS.name) + "_" + companyId()

    // A cache hit returns at once with no request, so a stale cached list is never refreshed here.
    Cache.folderItems[key]?.find { it.folderId == folderId }?.let { return it }

    val result = Dorderio.sharedRepository.sendRequest<List<ProjectFolder>>(
        String.format("brand/companies/%1\$s/designs-folders/%2\$s/children", companyId(), "root")
    )

    // No content means there are no folders
    val list = result.result ?: if (result.status == 204) mutableListOf() else null

    // A failed request other than 204 leaves the previous cache entry untouched.
    list?.let { Cache.folderItems[key] = list }

    // Resets the cached contents of the requested folder
    Cache.folderItems["Folder_${key}_$folderId"] = arrayListOf()

    return list?.find { it.folderId == folderId }
}
