/*
 * Handles a loaded project folder. On success it builds a cache key, such as Folder_<screen
 * key>_<user key>_42 for folder 42 or the bare screen and user key for the root (0). It appends
 * the folder to the list cached under that key, if one exists, and posts a delayed
 * cmdUpdateProjectFolders event. A null result shows an error instead, and progress visibility is
 * updated either way.
 */
package com.dorderio.app.fragments

import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.ProjectFolder
import com.dorderio.app.model.cacheFolders
import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.userCacheKey

fun userProjectsFolderLoader(folderId: Long, projects: UserProjects, dataKey: String, result: ApiResult<ProjectFolder>) {
    result.result?.let { folder ->
        val cacheKey = if (folderId != 0L) {
            "Folder_${Screen.PROJECT_FOLDERS.key}_${userCacheKey}_$folderId"
        } else {
            "${Screen.PROJECT_FOLDERS.key}_$userCacheKey"
        }

        (Cache.folderItems.get(cacheKey))?.let { list ->
            cacheFolders(cacheKey, list + folder)
        }

        // The folder goes out as payload only when dataKey equals the projects' search type;
        // otherwise it is null.
        BusEvent("cmdUpdateProjectFolders",
                count = projects.hashCode(),
                payload = if (dataKey == projects.searchType) folder else null
        ).postDelayed()
    } ?: projects.showError()

    projects.setProgressVisibility(8)
}
