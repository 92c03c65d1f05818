package com.dorderio.app.activity

import com.dorderio.app.AppConfig
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.Company
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.Repository
import com.dorderio.app.network.model.NetworkResponse
import com.dorderio.app.utilities.jsonBody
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
 * Sets up the workspace [workspaceId] with [params]; the company as the server then has it, or the status and answer
 * of the failure.
 */
suspend fun Repository.updateCompany(workspaceId: String, params: JSONObject): NetworkResponse<Company> {
    val response = request<JSONObject>(
        "${AppConfig.BRAND_COMPANIES_PATH}/$workspaceId", jsonBody(params), AppConfig.businessApiUrl, MethodType.PUT,
        parseErrorResponse = true
    )
    val company = response.result?.takeIf { response.success }?.let { runCatching { Company(it) }.getOrNull() }
    return if (company != null) NetworkResponse.Success(company)
    else NetworkResponse.Error(response.result?.toString(), response.status)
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
