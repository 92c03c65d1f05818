package com.dorderio.app.activity

import com.dorderio.app.AppConfig
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Company
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.Repository
import com.dorderio.app.network.model.NetworkResponse
import com.dorderio.app.utilities.jsonBody
import com.dorderio.app.utilities.saveCompanies
import com.dorderio.core.base.prefs
import com.dorderio.core.util.uiDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The placeholders to fill for an automation of [type]: those of the template [templateId] or of the campaign
 * [campaignId] of the company [companyId], or of the workspace [workspaceId]; null when they could not be loaded.
 */
suspend fun Repository.fetchAutomationPlaceholders(
    type: AutomationType,
    templateId: Long,
    campaignId: Long,
    workspaceId: String,
    companyId: String
): JSONObject? = when (type) {
    AutomationType.TEMPLATE -> request<JSONObject>(
        AppConfig.BRAND_TEMPLATE_PATH.format(companyId, templateId) + "?placeholders=true", null, AppConfig.businessApiUrl
    )
    AutomationType.COLLECTION -> request<JSONObject>(
        AppConfig.BRAND_CAMPAIGN_PATH.format(companyId, campaignId) + "?placeholders=true", null, AppConfig.businessApiUrl
    )
    AutomationType.WORKSPACE -> api.fetchCompany(workspaceId)
}.result

/**
 * Sets up the workspace [workspaceId] with [params]; the company as the server then has it (kept among the user's
 * companies, as a created one is), or the status and answer of the failure.
 */
suspend fun Repository.updateCompany(workspaceId: String, params: JSONObject): NetworkResponse<Company> {
    val response = request<JSONObject>(
        "${AppConfig.BRAND_COMPANIES_PATH}/$workspaceId", jsonBody(params), AppConfig.businessApiUrl, MethodType.PUT,
        parseErrorResponse = true
    )
    val result = response.result
    val company = result?.takeIf { response.success }?.let { runCatching { Company(it) }.getOrNull() }
    if (company == null || result == null) return NetworkResponse.Error(result?.toString(), response.status)
    company.store(result)
    removeCompany(company.id)
    saveCompanies((prefs().getString(AppConfig.PREFS_KEY_COMPANIES_JSON_STRING, null)?.let(::JSONArray) ?: JSONArray()).put(result))
    withContext(uiDispatcher) { BusEvent(AppConfig.CMD_NOTIFY_COMPANIES_CHANGED).send() }
    return NetworkResponse.Success(company)
}

/**
 * Starts creating content of [type] from the filled placeholders in [params] (the content automation of the company
 * [companyId], or of the active company without one); the answer holds the automation's id.
 */
suspend fun Repository.createContentAutomation(type: AutomationType, params: JSONObject, companyId: Long?): ApiResponse<JSONObject> =
    request<JSONObject>(
        "brand/companies/${companyId ?: com.dorderio.app.utilities.companyId()}/content-automations", jsonBody(params),
        AppConfig.businessApiUrl, MethodType.POST
    )
