/*
 * Loads one design by id from the business API for the current company and turns the JSON into a
 * Project with toProject(version = 7); returns null if the request has no result or conversion
 * fails, and caches the JSON only on success.
 */
package com.dorderio.app.network

import com.dorderio.app.AppConfig
import com.dorderio.app.model.Project
import com.dorderio.app.model.cacheJsonObject
import com.dorderio.app.utilities.getCompanyId
import com.dorderio.app.utilities.isBusinessUser
import com.dorderio.app.utilities.toProject
import org.json.JSONObject

suspend fun ApiImpl.fetchProject(id: String): Project? {
    val requestPath = "brand/companies/${getCompanyId()}/designs/$id"

    // Credentials are left off when the business API URL equals the fixed static address,
    // staticUrl or s3Url, or when the user is a business user.
    return request<JSONObject>(requestPath, env = AppConfig.businessApiUrl, doNotAppendCredentials = AppConfig.businessApiUrl == "https://static.example/assets/" || AppConfig.businessApiUrl == AppConfig.staticUrl || AppConfig.businessApiUrl == AppConfig.s3Url || isBusinessUser).result?.let { json ->
        json.toProject(version = 7)?.also {
            // The cache key is the business API base plus the request path, so it differs for each
            // company and design id.
            cacheJsonObject(AppConfig.businessApiUrl + requestPath, json)
        }
    }
}
