/*
 * Declares the suspending network contract that the rest of the app codes against: typed fetches
 * for config, industries, teams, workspaces, projects, templates, campaigns, assets, plans and the
 * account, plus the generic sendRequest and sendBatch. The search and AI helpers in this package
 * call sendRequest directly on `api`, spelling out every option. Most calls return an ApiResponse
 * wrapping a JSONObject, JSONArray or parsed type, while fetchIndustries and fetchProject return
 * plain models.
 */
package com.dorderio.app.network

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Industry
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.currentCompanyId
import com.google.gson.reflect.TypeToken
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineDispatcher
import okhttp3.RequestBody
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every member is a suspend function, so calls must come from a coroutine.
 */
interface ApiService {

    suspend fun logOut(reason: String)

    suspend fun fetchHeaders(): ApiResponse<Map<String, List<String>>>

    suspend fun fetchGoogle(withApiKey: String = ""): ApiResponse<JSONObject>

    suspend fun fetchConfig(
        ignore403: Boolean = false
    ): ApiResponse<JSONObject>

    suspend fun fetchIndustries(
        language: String
    ): List<Industry>

    suspend fun fetchTeams(
        sharedWorkspace: Boolean,
        owner: Boolean
    ): ApiResponse<JSONArray>

    suspend fun fetchWorkspace(
        workspace: String
    ): ApiResponse<JSONObject>

    suspend fun fetchProject(
        id: String
    ): Project?

    suspend fun fetchProjectData(
        id: Long,
        withPlaceholders: Boolean,
        companyId: String?
    ): ApiResponse<JSONObject>

    /**
     * Unlike fetchProjectData, the company id here is non-null, so the caller must always name the
     * company.
     */
    suspend fun fetchProjectDataForCompany(
        id: Long,
        withPlaceholders: Boolean,
        companyId: String
    ): ApiResponse<JSONObject>

    /**
     * Takes the time captured before authorization along with the endpoint and method, and answers
     * with a Boolean; the flags mirror those of sendRequest.
     */
    suspend fun handle403(
        timeBeforeAuthorization: Long,
        endpoint: String,
        method: String,
        ignore403: Boolean = false,
        doNotAppendCredentials: Boolean = false,
        isGuestMode: Boolean = false,
    ): Boolean

    /**
     * When typeToken is null the response is typed by the KClass alone; callers pass a token only
     * for types outside their allowedTypes.
     */
    suspend fun <T : Any> sendRequest(
        type: KClass<T>,
        typeToken: TypeToken<T>?,
        endpoint: String,
        params: RequestBody?,
        env: String,
        doNotAppendCredentials: Boolean,
        method: MethodType,
        parseErrorResponse: Boolean,
        ignore403: Boolean,
        doubleTimeouts : Boolean,
        grabRedirectUrl: Boolean,
        cookies: (Request.Builder.() -> Unit)?,
        additionalHeaders: (Request.Builder.() -> Unit)?,
        dispatcher: CoroutineDispatcher?,
    ): ApiResponse<T>

    /**
     * Each Triple is an endpoint, a method and an optional payload; the result pairs one typed
     * response per call with the raw JSONArray response of the batch.
     */
    suspend fun <T : Any> sendBatch(
        type: KClass<T>,
        typeToken: TypeToken<T>?,
        calls: List<Triple<String, MethodType, Any?>>,
        doNotAppendCredentials: Boolean,
        parseErrorResponse: Boolean,
        ignore403: Boolean,
        baseUrl: String,
        dispatcher: CoroutineDispatcher?
    ): Pair<List<ApiResponse<T>>, ApiResponse<JSONArray>>

    suspend fun fetchAssetsWithoutPagination(
        brandKitContext: BrandKitContext,
        type: BrandKitAssetType,
        ignore403: Boolean = false,
        smartAssetTypes: Array<String>? = null,
    ): ApiResponse<JSONArray>

    suspend fun fetchPlan(plan: String): ApiResponse<JSONObject>

    suspend fun fetchAccount(): ApiResponse<JSONObject>

    /**
     * The default companyId is evaluated on each call, so it follows whichever company is current
     * at that moment.
     */
    suspend fun fetchUserPlaceholderAssets(
        companyId: Long = currentCompanyId()
    ): ApiResponse<JSONArray>

    /**
     * The template [templateId] of the active company, with its placeholders when [withPlaceholders]; [projectId]
     * names the design the placeholders are filled for, when there is one.
     */
    suspend fun fetchTemplate(templateId: Long, withPlaceholders: Boolean, projectId: String?): ApiResponse<JSONObject>

    /** The campaign (template collection) [campaignId] of the active company, as [fetchTemplate] gives a template. */
    suspend fun fetchCampaign(campaignId: Long, withPlaceholders: Boolean, projectId: String?): ApiResponse<JSONObject>

    /** The company (workspace) [companyId] with its placeholders. */
    suspend fun fetchCompany(companyId: String): ApiResponse<JSONObject>

}
