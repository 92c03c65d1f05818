/*
 * Creates a project folder by POSTing to the company's designs-folders path. When a folder comes
 * back, it is added to the cached folder list stored under folderDataKey. The function returns the
 * folder, or null when the reply has no result.
 */
package com.dorderio.app.network

import com.dorderio.app.AppConfig
import com.dorderio.app.model.Cache
import com.dorderio.app.model.ProjectFolder
import com.dorderio.app.model.cacheFolders
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.jsonObject
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.useStaticHost

suspend fun Repository.addFolderBlock(name: String, parentFolderId: Long, folderDataKey: String): ProjectFolder? =
    jsonObject().put("name", name).also { if (parentFolderId != 0L) it.put("folder", parentFolderId) }.let {
        val path = "brand/companies/%s/designs-folders".format(companyId())
        val body = it.toRequestBody()
        val baseUrl = AppConfig.baseUrl
        // Set when the request goes to the static assets host or one of the alternate hosts
        val staticHost = baseUrl == "https://static.cdn.example/assets/" ||
            baseUrl == AppConfig.staticUrl ||
            baseUrl == AppConfig.s3Url ||
            useStaticHost()
        val r = api.sendRequest(
            ProjectFolder::class,
            if (ProjectFolder::class in allowedTypes) null else FolderDataTypeToken(),
            path,
            body,
            baseUrl,
            staticHost,
            MethodType.POST,
            false, false, false, false,
            null, null, null
        )
        r.result
            ?.also { folder ->
                val folders = Cache.projectFolders[folderDataKey]?.toMutableList()
                folders?.add(folder)
                if (folders != null) {
                    cacheFolders(folderDataKey, folders)
                }
            }
    }
