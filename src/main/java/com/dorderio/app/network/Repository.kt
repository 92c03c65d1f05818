package com.dorderio.app.network

import app.dispatch.CoroutineDispatchers
import com.dorderio.app.AppConfig
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.fragments.library.fetchAssets
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.Industry
import com.dorderio.app.network.model.ApiResult as Outcome
import com.dorderio.app.network.model.CacheFile
import com.dorderio.app.utilities.credentialsUnavailable
import com.dorderio.app.utilities.saveCompanies
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.prefs
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

/**
 * The app's access to the backend, shared as a singleton: it holds the API service and the
 * repositories the feature requests build on. The feature requests themselves are extensions in
 * this package (search, fetchFonts, sendAiRequest, …).
 */
@Singleton
class Repository @Inject constructor(
    @Named("ApplicationScope") val applicationScope: CoroutineScope,
    @Named("Dispatchers") val dispatchers: CoroutineDispatchers,
    val api: ApiService,
    val configRepository: ConfigRepository,
    val paymentRepository: PaymentRepository,
    val formatsRepository: FormatsRepository,
    val legacyCache: Cache,
    val googleFontsFile: CacheFile
) {
    /**
     * Sends one request to [endpoint] on [env] and parses the body as [T] (a String, JSONObject,
     * JSONArray or any type Gson reads). Without [params] the method defaults to GET, with them to
     * POST.
     */
    suspend inline fun <reified T : Any> request(
        endpoint: String,
        params: RequestBody? = null,
        env: String = AppConfig.apiUrl,
        method: MethodType = if (params == null) MethodType.GET else MethodType.POST,
        doNotAppendCredentials: Boolean = credentialsUnavailable(),
        parseErrorResponse: Boolean = false,
        ignore403: Boolean = false,
        doubleTimeouts: Boolean = false,
        grabRedirectUrl: Boolean = false,
        noinline cookies: (Request.Builder.() -> Unit)? = null,
        noinline additionalHeaders: (Request.Builder.() -> Unit)? = null,
        dispatcher: CoroutineDispatcher? = null
    ): ApiResponse<T> = api.sendRequest(
        type = T::class,
        typeToken = if (T::class in plainTypes) null else object : TypeToken<T>() {},
        endpoint = endpoint,
        params = params,
        env = env,
        doNotAppendCredentials = doNotAppendCredentials,
        method = method,
        parseErrorResponse = parseErrorResponse,
        ignore403 = ignore403,
        doubleTimeouts = doubleTimeouts,
        grabRedirectUrl = grabRedirectUrl,
        cookies = cookies,
        additionalHeaders = additionalHeaders,
        dispatcher = dispatcher
    )

    /** [request] under the name most feature code calls it by. */
    suspend inline fun <reified T : Any> sendRequest(
        endpoint: String,
        params: RequestBody? = null,
        env: String = AppConfig.apiUrl,
        method: MethodType = if (params == null) MethodType.GET else MethodType.POST,
        doNotAppendCredentials: Boolean = credentialsUnavailable(),
        parseErrorResponse: Boolean = false,
        ignore403: Boolean = false,
        doubleTimeouts: Boolean = false,
        grabRedirectUrl: Boolean = false,
        noinline cookies: (Request.Builder.() -> Unit)? = null,
        noinline additionalHeaders: (Request.Builder.() -> Unit)? = null,
        dispatcher: CoroutineDispatcher? = null
    ): ApiResponse<T> = request(
        endpoint, params, env, method, doNotAppendCredentials, parseErrorResponse, ignore403,
        doubleTimeouts, grabRedirectUrl, cookies, additionalHeaders, dispatcher
    )

    /**
     * Sends several requests (endpoint, method, body) in one batch on [baseUrl]; returns one
     * response per request and the response of the whole batch.
     */
    suspend inline fun <reified T : Any> batch(
        calls: List<Triple<String, MethodType, Any?>>,
        baseUrl: String = AppConfig.apiUrl,
        doNotAppendCredentials: Boolean = credentialsUnavailable(),
        parseErrorResponse: Boolean = false,
        ignore403: Boolean = false,
        dispatcher: CoroutineDispatcher? = null
    ): Pair<List<ApiResponse<T>>, ApiResponse<JSONArray>> = api.sendBatch(
        type = T::class,
        typeToken = if (T::class in plainTypes) null else object : TypeToken<T>() {},
        calls = calls,
        doNotAppendCredentials = doNotAppendCredentials,
        parseErrorResponse = parseErrorResponse,
        ignore403 = ignore403,
        baseUrl = baseUrl,
        dispatcher = dispatcher
    )

    /** Deletes the item at [url] on the business API (brand/…). */
    suspend inline fun <reified T : Any> delete(url: String): ApiResponse<T> =
        request(url, env = AppConfig.businessApiUrl, method = MethodType.DELETE)

    /**
     * Loads the company [companyId] (the active one by default) and stores it; the company is null
     * when the request failed or its body could not be read.
     */
    suspend fun fetchCompany(
        companyId: Long = com.dorderio.app.utilities.companyId(),
        withPlaceholders: Boolean = false
    ): Pair<ApiResponse<JSONObject>, Company?> =
        applicationScope.fetchCompanyData(this, companyId, withPlaceholders).let { (company, response) ->
            response to company
        }

    /** The restricted template [templateId] of the active company. */
    suspend fun fetchTemplate(templateId: Long): ApiResponse<JSONObject> =
        request("brand/companies/${com.dorderio.app.utilities.companyId()}/templates/$templateId")

    /**
     * The signed-in user's credit balance, read from their details (business/users/me) and stored
     * for the credit checks.
     */
    suspend fun fetchCredit(): Outcome<Int, JSONObject> {
        val response = request<JSONObject>("business/users/me")
        val user = response.result?.takeIf { response.success && it.has("credit") }
            ?: return Outcome.Failure<Int, JSONObject>(response.status, response.result)
        val credit = user.optInt("credit")
        userPreferences().edit().putInt(AppConfig.PREFS_KEY_CREDIT, credit).apply()
        return Outcome.Success<Int, JSONObject>(credit)
    }

    /**
     * Loads the industries in [language] into the cache and returns the top-level ones; null when
     * none could be loaded.
     */
    suspend fun getRootIndustryOptions(language: String): List<Industry>? {
        val industries = api.fetchIndustries(language)
        if (industries.isNotEmpty())
            Cache.industries = industries
        return Cache.rootIndustries
    }

    /** Looks up the workspace [domain]: [Outcome.Success] when it exists, so the domain is taken. */
    suspend fun checkCompanyExists(domain: String): Outcome<JSONObject, JSONObject> {
        val response = api.fetchWorkspace(domain)
        val company = response.result
        return if (company != null && response.success) Outcome.Success<JSONObject, JSONObject>(company)
        else Outcome.Failure<JSONObject, JSONObject>(response.status, company)
    }

    /** Ends the session on the server; [reason] is logged with it. */
    suspend fun logout(reason: String) = api.logOut(reason)

    /** Drops the company [companyId] from the stored companies, as when the user no longer belongs to it. */
    fun removeCompany(companyId: Long) {
        val stored = prefs().getString(AppConfig.PREFS_KEY_COMPANIES_JSON_STRING, null) ?: return
        val remaining = JSONArray()
        val companies = JSONArray(stored)
        for (i in 0 until companies.length())
            companies.optJSONObject(i)?.takeIf { it.optLong("id") != companyId }?.let { remaining.put(it) }
        saveCompanies(remaining)
    }

    /** The member count and seat limit of the active company (see [loadMemberCountAndLimit]). */
    suspend fun fetchMemberCountAndLimit(): Outcome<Pair<Int, Int>, JSONObject> = loadMemberCountAndLimit(this)

    /** Loads the brand kit texts of [context] (the content its placeholders are filled from) into its cache. */
    suspend fun fetchBrandKitContent(context: BrandKitContext) = fetchAssets(context, BrandKitAssetType.CONTENT, null)

    /** Loads the Google Fonts catalogue into `Fonts.brandKitFonts` (see [loadGoogleFonts]); true when it is there. */
    suspend fun fetchGoogleFonts(): Boolean = loadGoogleFonts(this)

    /** Loads the user's placeholder assets of the current company (see [loadProfileAssets]). */
    suspend fun fetchProfileAssets(): Boolean = loadProfileAssets(this)

    /**
     * Marks the campaigns of the company [companyId] as under review, as when a design request of
     * the company finished without naming its campaign.
     */
    fun markCompanyAsUnderReview(companyId: Long) {
        formatsRepository.loadFormats("$companyId${Cache.environmentSuffix}").forEach { it.setUnderReview(true) }
    }

    /**
     * Loads the teams of the user ([owner]: only those the user owns) and keeps the id of the first
     * as the team id, "0" when there is none. Nothing is kept, and null returned, when the request
     * failed.
     */
    suspend fun fetchTeam(owner: Boolean): String? {
        val teams = api.fetchTeams(false, owner).result ?: return null
        val teamId = teams.optJSONObject(0)?.optLong("id")?.toString() ?: "0"
        userPreferences().edit().putString("prefsKeyTeamId", teamId).apply()
        return teamId
    }

    /**
     * Loads the marketplace's image providers, each with the collections it offers, into
     * [Cache.imageProviders]; null when they could not be loaded.
     */
    suspend fun fetchSearchProviders(): Map<String, List<String>>? {
        val providers = request<JSONObject>(AppConfig.BUSINESS_MARKETPLACE_PROVIDERS_PATH).result ?: return null

        val byProvider = LinkedHashMap<String, List<String>>()
        for (provider in providers.keys()) {
            val collections = providers.optJSONArray(provider)
            byProvider[provider] =
                if (collections == null) emptyList()
                else (0 until collections.length()).mapNotNull { i -> collections.optString(i).takeIf { it.isNotEmpty() } }
        }

        Cache.imageProviders.clear()
        Cache.imageProviders.putAll(byProvider)
        return byProvider
    }

    companion object {
        /** Result types the API service parses itself, without a Gson type token. */
        val plainTypes = setOf(String::class, Any::class, JSONObject::class, JSONArray::class)
    }
}
