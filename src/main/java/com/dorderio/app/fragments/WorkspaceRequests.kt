package com.dorderio.app.fragments

import com.dorderio.app.AppConfig
import com.dorderio.app.model.Company
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.Repository
import com.dorderio.app.network.model.ApiResult
import com.dorderio.app.network.model.UpdateWorkspaceRequest
import com.dorderio.app.utilities.jsonBody
import com.dorderio.app.utilities.saveCompanies
import org.json.JSONObject

/**
 * Renames the workspace [companyId] to [name] and moves it to [domain]. A failure carries the status and the
 * server's answer, which says why (such as a domain that is taken).
 */
suspend fun Repository.updateWorkspace(companyId: Long, name: String, domain: String): ApiResult<JSONObject, JSONObject> {
    val update = UpdateWorkspaceRequest(companyId.toString(), name, domain)
    val response = request<JSONObject>(
        "${AppConfig.BRAND_COMPANIES_PATH}/${update.id}",
        jsonBody(JSONObject().put("name", update.name).put("domain", update.domain)),
        AppConfig.businessApiUrl,
        MethodType.PUT,
        parseErrorResponse = true
    )
    val result = response.result
    return if (response.success && result != null) ApiResult.Success(result)
    else ApiResult.Failure(response.status, result)
}

/** Loads the active company again and stores it; null when it could not be loaded. */
suspend fun Repository.fetchCompanyDetails(): Company? = fetchCompany().second

/** Loads the user's companies again and stores them; false when they could not be loaded. */
suspend fun Repository.fetchCompanies(): Boolean {
    val companies = api.fetchTeams(sharedWorkspace = true, owner = false).result ?: return false
    saveCompanies(companies)
    return true
}
