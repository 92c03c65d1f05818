/*
 * Turns calls from the rest of the app into OkHttp requests against the backend hosts, and turns
 * the answers into typed ApiResponse values. The public entry points, sendRequest, sendBatch and
 * the fetch helpers built on get, run on a chosen dispatcher and lead into execute. execute hands
 * the network round trip to callEndpoint and the decoding to parseResult. callEndpoint builds the
 * session cookie and Authorization header from the current token, user token and hash. On an
 * authorization failure it asks handle403 to renew the session, then sends the request a second
 * and final time. Two or more calls are packed into one JSON POST to business/batch, and the
 * answers are unpacked by position.
 */
package com.dorderio.app.network

import android.content.Context
import app.dispatch.CoroutineDispatchers
import com.dorderio.app.AppConfig
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Industry
import com.dorderio.app.model.Project
import com.dorderio.app.model.ServerDowntime
import com.dorderio.app.network.fetchProject as fetchProjectFromServer
import com.dorderio.app.ui.GlobalErrorHandler
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.appName
import com.dorderio.app.utilities.currentCompanyId
import com.dorderio.app.utilities.flavour
import com.dorderio.app.utilities.locale
import com.dorderio.app.utilities.token
import com.dorderio.app.utilities.userAgent
import com.dorderio.app.utilities.userHash
import com.dorderio.app.utilities.userToken
import com.dorderio.app.utilities.forEachJsonObject
import com.dorderio.app.utilities.jsonArrayRequestBody
import com.dorderio.app.utilities.jsonObjectRequestBody
import com.dorderio.app.utilities.newJsonObject
import com.dorderio.core.util.JSON_MEDIA_TYPE
import com.dorderio.core.util.getIso639LanguageCode
import com.dorderio.core.util.jsonRequestBody
import com.dorderio.core.util.methodName
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.verbose
import com.dorderio.core.util.warn
import com.dorderio.core.base.gson
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlin.reflect.KClass
import kotlin.reflect.cast
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The backend client: sends single and batched requests through [FirestarterK.client], adds the
 * session headers, signs in again silently after an authorization failure and parses the bodies.
 */
@Singleton
open class ApiImpl @Inject constructor(
    @ApplicationContext private val context: Context,
    @Named("Dispatchers") private val dispatchers: CoroutineDispatchers,
    private val globalErrorHandler: GlobalErrorHandler
) : ApiService {

    /**
     * The shared path of single requests: it logs, performs the round trip, then picks the result.
     * The status is the HTTP code, or 0 when callEndpoint got no response at all, so callers can
     * tell a network failure from a server error.
     */
    private suspend fun execute(
        env: String,
        endpoint: String,
        method: MethodType,
        params: RequestBody?,
        cookies: ((Request.Builder) -> Unit)?,
        additionalHeaders: ((Request.Builder) -> Unit)?,
        doNotAppendCredentials: Boolean,
        parseErrorResponse: Boolean,
        ignore403: Boolean,
        doubleTimeouts: Boolean,
        grabRedirectUrl: Boolean,
        resultType: KClass<*>,
        typeToken: TypeToken<*>?
    ): ApiResponse<Any?> {
        Analytics.logToConsole("$env$endpoint $method", "#26A69A")

        val (response, okHttpResponse) = callEndpoint(
            params = params,
            method = method,
            env = env,
            endpoint = endpoint,
            cookies = cookies,
            additionalHeaders = additionalHeaders,
            doNotAppendCredentials = doNotAppendCredentials,
            parseErrorResponse = parseErrorResponse,
            ignore403 = ignore403,
            doubleTimeouts = doubleTimeouts
        )

        val status = okHttpResponse.code
        // Only failures get the message taken from the body appended to the log line.
        val statusExplanation = if (okHttpResponse.isSuccessful) "" else " <${response?.firestarterMessage}>"

        Analytics.logToConsole("$status $method: $env$endpoint$statusExplanation", "#4CAF50")

        // A null body (a failed status without parseErrorResponse, or no response) and an empty
        // one, as from a 204, both give a null result. The redirect branch below is therefore
        // reached only with a non-empty body.
        val result = if (response.isNullOrEmpty()) {
            verbose("OkHTTP Response unsuccessful or empty: $endpoint $method")
            verbose("status code: $status : $endpoint $method")

            null
        } else if (grabRedirectUrl && resultType == HttpUrl::class) {
            // OkHttp follows redirects, and a response's request is the last one sent, so its URL
            // is where the redirects ended.
            resultType.cast(okHttpResponse.request.url)
        } else {
            parseResult(
                resultType,
                typeToken,
                "$env$endpoint",
                method,
                response
            )
        }

        return ApiResponse(result, status)
    }

    /**
     * Just like [executeRequest] but with support for multiple calls in one go.
     *
     * @return The list of responses for each call and the overall (main) response
     */
    private suspend fun batchApiRequest(
        calls: List<Triple<String, MethodType, Any?>>,
        resultType: KClass<*>,
        typeToken: TypeToken<*>?,
        baseUrl: String,
        doNotAppendCredentials: Boolean,
        parseErrorResponse: Boolean,
        ignore403: Boolean
    ): Pair<List<ApiResponse<Any?>>, ApiResponse<Any?>> {
        // No calls means no request at all: no per-call answers, and 207 as the overall status.
        if (calls.isEmpty())
            return emptyList<ApiResponse<Any?>>() to ApiResponse(null, status = 207)

        // A single call skips the batch endpoint and goes out as an ordinary request, with its
        // body built according to the params type.
        if (calls.size == 1) {
            val (endpoint, method, params) = calls.first()
            // GET carries no body, and neither do null or Unit params. A FormBody is sent
            // unchanged, JSON objects and arrays become JSON bodies, and anything else is wrapped
            // by jsonRequestBody from its toString().
            val body = if (method == MethodType.GET || params == null || params == Unit) null else
                when (params) {
                    is JSONObject -> jsonObjectRequestBody(params)
                    is JSONArray -> jsonArrayRequestBody(params)
                    is FormBody -> params
                    else -> jsonRequestBody(params.toString())
                }

            // Each key of a GET call's JSON params is handed to the request builder with its value
            val cookies: ((Request.Builder) -> Unit)? =
                if (method == MethodType.GET && params is JSONObject)
                    { builder -> params.keys().forEach { key -> builder.addHeader(key, params.optString(key)) } }
                else
                    null

            return executeRequest<Any?>(
                resultType = resultType,
                typeToken = typeToken,
                endpoint = endpoint,
                params = body,
                cookies = cookies,
                baseUrl = baseUrl,
                doNotAppendCredentials = doNotAppendCredentials,
                method = method,
                parseErrorResponse = parseErrorResponse,
                ignore403 = ignore403
            ).let { it: ApiResponse<Any?> ->
                val status = it.status

                // The overall status mimics a batch: 207, unless the call got 403 or anything from
                // 500 up, which pass through. A 404 gives 207, a 503 stays 503, and a network
                // failure (0) gives 207.
                listOf(it) to ApiResponse(
                    null,
                    status = if (status != 403 && status < 500) 207 else status
                )
            }
        }

        // From here on there are two or more calls, and each becomes one JSON entry of the batch
        // body.
        val requests = JSONArray()

        // Session values are read once, so every entry carries the same snapshot even if the
        // session changes during the loop.
        val oAuthToken = token
        val userToken = userToken
        val userHash = userHash
        val language = locale.getIso639LanguageCode()
        val appName = appName
        val flavour = flavour.let { if (it.isNotEmpty()) "; flavour=$it" else "" }

        // Unlike in callEndpoint, this cookie always holds the user token and hash;
        // doNotAppendCredentials drops only the entries' Authorization header.
        val cookies = "mobile=android; user_token=${userToken}; user_hash=${userHash}; ver=6.1.5; locale=$language; app_name=$appName$flavour"

        val userAgent = userAgent

        // Same choice as in callEndpoint: on the API and auth hosts a token is sent as Bearer,
        // elsewhere it is sent unchanged after Basic. With no token, Basic credentials are built
        // from the user token and hash.
        val authorization =
            if (oAuthToken != null) {
                if (baseUrl == AppConfig.apiUrl || baseUrl == AppConfig.authUrl) "Bearer $oAuthToken"
                else "Basic $oAuthToken"
            } else Credentials.basic(userToken, userHash)

        // The id is the call's index in the list. The answers are later matched back by position,
        // not by this id.
        calls.forEachIndexed { id, (endpoint, method, params) ->
            requests.put(
                newJsonObject()
                    .put("id", id)
                    .put("url", baseUrl + endpoint)
                    .put("method", method.methodName)
                    .put(
                        "headers",
                        JSONObject()
                            .put("Cookie", cookies)
                            .put("User-Agent", userAgent)
                            .also { headers ->
                                if (!doNotAppendCredentials)
                                    headers.put("Authorization", authorization)

                                // A RequestBody states its own media type, and JSON objects and
                                // arrays get the JSON one. Any other params get no content-type
                                // entry.
                                if (params is RequestBody)
                                    headers.put("content-type", params.contentType())
                                else if (params is JSONObject || params is JSONArray)
                                    headers.put("content-type", JSON_MEDIA_TYPE)
                            }
                    )
                    .also {
                        if (params != null && params != Unit)
                            // A RequestBody is sent as its written content; any other params as
                            // its string form, so a JSONObject goes out as serialized JSON text.
                            it.put("body", if (params is RequestBody) Buffer().also { b -> params.writeTo(b) }.readUtf8() else params.toString())
                    }
            )
        }

        // The batch itself is one POST to business/batch under baseUrl. It passes through
        // callEndpoint, so it gets its own headers and the single re-authorization retry.
        return executeRequest<JSONArray>(
            resultType = JSONArray::class,
            typeToken = if (JSONArray::class in allowedTypes) null else object : TypeToken<JSONArray>() { },
            endpoint = "business/batch",
            params = jsonArrayRequestBody(requests),
            baseUrl = baseUrl,
            doNotAppendCredentials = doNotAppendCredentials,
            method = MethodType.POST,
            parseErrorResponse = parseErrorResponse,
            ignore403 = ignore403
        ).let { it: ApiResponse<JSONArray> ->
            var idCounter = 0
            // Each element answers one call. idCounter walks calls alongside, so the server must
            // return the entries in request order and no more entries than there were calls. If
            // the batch answer is not an array, every call instead gets the batch's own status and
            // a null result.
            val results = it.result?.forEachJsonObject(ArrayList<ApiResponse<Any?>>()) {
                val status = it.getInt("status")
                val (endpoint, m, _) = calls[idCounter++]
                // Without parseErrorResponse, an entry outside 200..299 gives a null result.
                // Otherwise a present body is parsed with the caller's type, and a missing body
                // still gives null.
                val r = if (!parseErrorResponse && status !in 200..299) null else
                    it.optStringOrNull("body")?.let {
                        parseResult(
                            resultType,
                            typeToken,
                            "$baseUrl$endpoint",
                            m,
                            it
                        )
                    }

                ApiResponse(r, status)
            } ?: calls.map { _ -> ApiResponse(null, status = it.status) }

            results to it
        }
    }

    /** Sends one request to [env] + [endpoint] and parses the body; 0 as status when no response arrived. */
    private suspend fun callEndpoint(
        params: RequestBody?,
        method: MethodType,
        env: String,
        endpoint: String,
        cookies: ((Request.Builder) -> Unit)?,
        additionalHeaders: ((Request.Builder) -> Unit)?,
        doNotAppendCredentials: Boolean,
        parseErrorResponse: Boolean,
        ignore403: Boolean,
        doubleTimeouts: Boolean,
        retried: Boolean = false
    ): Pair<String?, Response> = withContext(dispatchers.io) {
        // Taken before the credentials are read, so silentSignIn can tell whether the session was
        // renewed after this request was authorized.
        val timeBeforeAuthorization = System.currentTimeMillis()
        // An absolute endpoint ignores env for the URL. env still decides the Bearer or Basic
        // choice and the authorization-failure check.
        val url = if (endpoint.startsWith("http://") || endpoint.startsWith("https://")) endpoint else env + endpoint

        val builder = Request.Builder()
        // Builder errors, such as an unparsable URL, are reported as a status-0 response instead
        // of being thrown.
        val request = try {
            builder.url(url)
            when (method) {
                MethodType.GET -> builder.get()
                // OkHttp accepts a DELETE without a body. Other non-GET methods such as POST or
                // PUT need one, so an empty body is used when params are null.
                MethodType.DELETE -> builder.delete(params)
                else -> builder.method(method.methodName, params ?: ByteArray(0).toRequestBody())
            }
            val flavour = flavour.let { if (it.isNotEmpty()) "; flavour=$it" else "" }
            val credentials = if (doNotAppendCredentials) "" else "; user_token=$userToken; user_hash=$userHash"
            // header() replaces earlier values, so only the cookies and additionalHeaders hooks,
            // which run later, can change these headers.
            builder.header("Cookie", "mobile=android$credentials; ver=6.1.5; locale=${locale.getIso639LanguageCode()}; app_name=$appName$flavour")
            builder.header("User-Agent", userAgent)
            if (!doNotAppendCredentials) {
                val oAuthToken = token
                builder.header(
                    "Authorization",
                    if (oAuthToken == null) Credentials.basic(userToken, userHash)
                    else if (env == AppConfig.apiUrl || env == AppConfig.authUrl) "Bearer $oAuthToken"
                    else "Basic $oAuthToken"
                )
            }
            // The doubling is only requested through this header; the client's own timeouts are
            // not changed here.
            if (doubleTimeouts)
                builder.header("timeouts_factor", "2")
            // The hooks run last, so additionalHeaders can overwrite any header set above.
            cookies?.invoke(builder)
            additionalHeaders?.invoke(builder)
            builder.build()
        } catch (e: IllegalArgumentException) {
            warn("Invalid request $url $method", e)
            // A Response needs a request, so a fixed localhost one is built when the real one
            // could not be.
            return@withContext null to noResponse(Request.Builder().url("http://localhost/").build(), e.message)
        }

        val response = try {
            // This is a blocking call, which is why the whole method runs on the IO dispatcher.
            FirestarterK.client.newCall(request).execute()
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown so the caller's coroutine ends, instead of
            // receiving a status-0 result.
            throw e
        } catch (e: IOException) {
            verbose("No response for $url $method: $e")
            // A failed connection, a timeout or any other I/O failure gives a null body and status
            // 0.
            return@withContext null to noResponse(request, e.message)
        }

        // The body is read in full before the response is closed. A failed read keeps the status
        // but yields a null body.
        val body = try {
            response.body?.string()
        } catch (e: IOException) {
            verbose("Unreadable response for $url $method: $e")
            null
        } finally {
            // Closing here releases the connection whatever happened while reading.
            response.close()
        }

        // Retries at most once, because the repeated call passes retried = true. The repeated call
        // rebuilds every header, so it carries the renewed token. With ignore403, a 403 or
        // matching 401 goes back to the caller unchanged.
        if (!retried && !ignore403 && isAuthorizationFailure(env, response.code, body) &&
            handle403(timeBeforeAuthorization, endpoint, method.methodName, ignore403, doNotAppendCredentials)
        )
            return@withContext callEndpoint(
                params, method, env, endpoint, cookies, additionalHeaders, doNotAppendCredentials,
                parseErrorResponse, ignore403, doubleTimeouts, retried = true
            )

        // A 503 is reported to the global handler and is still returned normally. The last line
        // then drops the body of any failed status unless parseErrorResponse is set.
        if (response.code == 503)
            globalErrorHandler.handleServerStatusError(
                ServerDowntime("$method $url", System.currentTimeMillis(), response.code, body?.firestarterMessage)
            )

        (if (response.isSuccessful || parseErrorResponse) body else null) to response
    }

    /** A stand-in response for a request that got none. */
    private fun noResponse(request: Request, message: String?): Response =
        Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(0).message(message.orEmpty()).build()

    /**
     * 403, or 401 naming a bad token; an AI host answering that the credits ran out is no
     * authorization failure.
     */
    private fun isAuthorizationFailure(env: String, status: Int, body: String?): Boolean =
        when (status) {
            403 -> !(env.startsWith("https://ai.") && body?.contains("not enough tokens", true) == true)
            // A 401 counts only when its body names a bad or expired token. For example, a body
            // containing "Expired Token" matches, while a 401 with no body does not.
            401 -> body != null && listOf("Invalid token", "JWT Token", "Expired token").any { body.contains(it, true) }
            else -> false
        }

    /**
     * The single-request path without extra headers, doubled timeouts or redirect capture. The
     * cast only relabels whatever parseResult produced.
     */
    private suspend fun <T> executeRequest(
        resultType: KClass<*>,
        typeToken: TypeToken<*>?,
        endpoint: String,
        params: RequestBody?,
        baseUrl: String,
        doNotAppendCredentials: Boolean,
        method: MethodType,
        parseErrorResponse: Boolean,
        ignore403: Boolean,
        cookies: ((Request.Builder) -> Unit)? = null
    ): ApiResponse<T> {
        @Suppress("UNCHECKED_CAST")
        return execute(
            baseUrl, endpoint, method, params, cookies, null, doNotAppendCredentials, parseErrorResponse,
            ignore403, false, false, resultType, typeToken
        ) as ApiResponse<T>
    }

    /** The body as [resultType]; null, with a warning, when it does not parse as one. */
    private fun parseResult(
        resultType: KClass<*>,
        typeToken: TypeToken<*>?,
        url: String,
        method: MethodType,
        response: String
    ): Any? = try {
        // Order matters: the plain and JSON types are handled before Gson. A type token, which
        // keeps generic arguments such as List<Industry>, wins over the bare class.
        when {
            resultType == String::class -> response
            resultType == JSONObject::class -> JSONObject(response)
            resultType == JSONArray::class -> JSONArray(response)
            // Any yields whatever the text holds: a JSONObject, JSONArray, String, Number, Boolean
            // or JSONObject.NULL.
            resultType == Any::class -> JSONTokener(response).nextValue()
            typeToken != null -> gson.fromJson<Any?>(response, typeToken.type)
            else -> gson.fromJson(response, resultType.java)
        }
    } catch (e: CancellationException) {
        // Rethrown first, because the general catch below would otherwise swallow cancellation.
        throw e
    } catch (e: Exception) {
        warn("Unexpected result for $url $method: ${response.firestarterMessage}", e)
        null
    }

    /**
     * The only place where the caller's dispatcher applies; callEndpoint still moves the network
     * call onto the IO dispatcher.
     */
    override suspend fun <T : Any> sendRequest(
        type: KClass<T>,
        typeToken: TypeToken<T>?,
        endpoint: String,
        params: RequestBody?,
        env: String,
        doNotAppendCredentials: Boolean,
        method: MethodType,
        parseErrorResponse: Boolean,
        ignore403: Boolean,
        doubleTimeouts: Boolean,
        grabRedirectUrl: Boolean,
        cookies: (Request.Builder.() -> Unit)?,
        additionalHeaders: (Request.Builder.() -> Unit)?,
        dispatcher: CoroutineDispatcher?,
    ): ApiResponse<T> = withContext(dispatcher ?: dispatchers.io) {
        @Suppress("UNCHECKED_CAST")
        execute(
            env, endpoint, method, params, cookies, additionalHeaders, doNotAppendCredentials,
            parseErrorResponse, ignore403, doubleTimeouts, grabRedirectUrl, type, typeToken
        ) as ApiResponse<T>
    }

    override suspend fun <T : Any> sendBatch(
        type: KClass<T>,
        typeToken: TypeToken<T>?,
        calls: List<Triple<String, MethodType, Any?>>,
        doNotAppendCredentials: Boolean,
        parseErrorResponse: Boolean,
        ignore403: Boolean,
        baseUrl: String,
        dispatcher: CoroutineDispatcher?
    ): Pair<List<ApiResponse<T>>, ApiResponse<JSONArray>> = withContext(dispatcher ?: dispatchers.io) {
        // Both casts are unchecked, and the per-call results are whatever parseResult produced for
        // type.
        val (results, overall) = batchApiRequest(
            calls, type, typeToken, baseUrl, doNotAppendCredentials, parseErrorResponse, ignore403
        )
        @Suppress("UNCHECKED_CAST")
        (results as List<ApiResponse<T>>) to (overall as ApiResponse<JSONArray>)
    }

    /**
     * Types outside allowedTypes get an anonymous TypeToken, so Gson sees the full reified type.
     * Error bodies are never parsed here, so a failed status yields a null result.
     */
    private suspend inline fun <reified T : Any> get(
        endpoint: String,
        env: String = AppConfig.apiUrl,
        doNotAppendCredentials: Boolean = false,
        ignore403: Boolean = false,
        method: MethodType = MethodType.GET
    ): ApiResponse<T> = sendRequest(
        T::class, if (T::class in allowedTypes) null else object : TypeToken<T>() {}, endpoint, null, env,
        doNotAppendCredentials, method, false, ignore403, false, false, null, null, null
    )

    /**
     * Only logs and closes idle pooled connections; no session value is cleared here.
     */
    override suspend fun logOut(reason: String) {
        verbose("Log out: $reason")
        FirestarterK.closeIdleConnectionsSuspending()
    }

    /** The response headers of the API host. */
    override suspend fun fetchHeaders(): ApiResponse<Map<String, List<String>>> = withContext(dispatchers.io) {
        // A HEAD request with only the User-Agent: no cookie, no Authorization and no
        // re-authorization retry.
        val request = Request.Builder().url(AppConfig.apiUrl).head().header("User-Agent", userAgent).build()
        try {
            // use closes the response once its headers and code are copied.
            FirestarterK.client.newCall(request).execute().use { ApiResponse(it.headers.toMultimap(), it.code) }
        } catch (e: IOException) {
            verbose("No response for ${AppConfig.apiUrl} HEAD: $e")
            ApiResponse(null, 0)
        }
    }

    /** The Google Fonts catalogue. */
    override suspend fun fetchGoogle(withApiKey: String): ApiResponse<JSONObject> =
        get("webfonts/v1/webfonts?key=$withApiKey", AppConfig.GOOGLE_APIS_URL, doNotAppendCredentials = true)

    /** The app's configuration JSON (limits, feature switches, pricing and service settings). */
    override suspend fun fetchConfig(ignore403: Boolean): ApiResponse<JSONObject> =
        get("api/config", ignore403 = ignore403)

    /**
     * Any failure, including a non-2xx status or an unparsable list, gives an empty list, the same
     * as a language with no industries.
     */
    override suspend fun fetchIndustries(language: String): List<Industry> =
        get<List<Industry>>("config/industries/$language.json").result.orEmpty()

    /** The workspaces of the user: only shared ones, and only those the user owns, when asked. */
    override suspend fun fetchTeams(sharedWorkspace: Boolean, owner: Boolean): ApiResponse<JSONArray> =
        get("brand/companies?shared=$sharedWorkspace&owner=$owner", AppConfig.businessApiUrl)

    override suspend fun fetchWorkspace(workspace: String): ApiResponse<JSONObject> =
        get("brand/companies/$workspace", AppConfig.businessApiUrl)

    /**
     * Delegates to the package's top-level fetchProject. The import gives it another name, so this
     * override does not call itself.
     */
    override suspend fun fetchProject(id: String): Project? = fetchProjectFromServer(id)

    /**
     * A null companyId falls back to the current company. For example, id 42 with company 7
     * requests brand/companies/7/designs/42.
     */
    override suspend fun fetchProjectData(id: Long, withPlaceholders: Boolean, companyId: String?): ApiResponse<JSONObject> =
        fetchProjectDataForCompany(id, withPlaceholders, companyId ?: currentCompanyId().toString())

    /**
     * The if expression forms the whole suffix: with placeholders the path ends in
     * ?placeholders=true, without them nothing is added.
     */
    override suspend fun fetchProjectDataForCompany(id: Long, withPlaceholders: Boolean, companyId: String): ApiResponse<JSONObject> =
        get("brand/companies/$companyId/designs/$id" + if (withPlaceholders) "?placeholders=true" else "", AppConfig.businessApiUrl)

    /**
     * True when the request may be sent again: the session was renewed, by this call or by
     * another one since the request was authorized.
     */
    override suspend fun handle403(
        timeBeforeAuthorization: Long,
        endpoint: String,
        method: String,
        ignore403: Boolean,
        doNotAppendCredentials: Boolean,
        isGuestMode: Boolean,
    ): Boolean {
        // Never re-authorizes when the caller opted out of 403 handling, sends no credentials or
        // is a guest. callEndpoint then returns the failure unchanged.
        if (ignore403 || doNotAppendCredentials || isGuestMode)
            return false
        verbose("Authorization failed for $endpoint $method, signing in again")
        return silentSignIn(timeBeforeAuthorization)
    }

    /**
     * For example, smart types logo and font add ?pagination=false&types[]=logo&types[]=font to
     * the asset path. A null array adds only the pagination switch.
     */
    override suspend fun fetchAssetsWithoutPagination(
        brandKitContext: BrandKitContext,
        type: BrandKitAssetType,
        ignore403: Boolean,
        smartAssetTypes: Array<String>?,
    ): ApiResponse<JSONArray> =
        get(
            type.urlPath(brandKitContext.isCompany) + "?pagination=false" +
                smartAssetTypes.orEmpty().joinToString("") { "&types[]=$it" },
            brandKitContext.baseUrl,
            ignore403 = ignore403
        )

    /** Prices of a subscription plan, per interval and period. */
    override suspend fun fetchPlan(plan: String): ApiResponse<JSONObject> =
        get(AppConfig.PAYMENT_PRICES_PLANS_PATH.format(plan))

    /** Prices of the one-off products; 204 when there are none. */
    override suspend fun fetchAccount(): ApiResponse<JSONObject> =
        get(AppConfig.PAYMENT_PRICES_PRODUCTS_PATH)

    override suspend fun fetchUserPlaceholderAssets(companyId: Long): ApiResponse<JSONArray> =
        get(AppConfig.BRAND_PLACEHOLDERS_ME_PATH.format(companyId), AppConfig.businessApiUrl)

    /**
     * The path format receives the current company first and the template second, then
     * placeholdersQuery appends the query. (true, "12") gives ?placeholders=true&design=12,
     * (false, "12") gives ?design=12, and (false, null) adds nothing.
     */
    override suspend fun fetchTemplate(templateId: Long, withPlaceholders: Boolean, projectId: String?): ApiResponse<JSONObject> =
        get(AppConfig.BRAND_TEMPLATE_PATH.format(currentCompanyId(), templateId) + placeholdersQuery(withPlaceholders, projectId), AppConfig.businessApiUrl)

    override suspend fun fetchCampaign(campaignId: Long, withPlaceholders: Boolean, projectId: String?): ApiResponse<JSONObject> =
        get(AppConfig.BRAND_CAMPAIGN_PATH.format(currentCompanyId(), campaignId) + placeholdersQuery(withPlaceholders, projectId), AppConfig.businessApiUrl)

    /**
     * Always asks for placeholders, unlike the design, template and campaign fetches, where they
     * are optional.
     */
    override suspend fun fetchCompany(companyId: String): ApiResponse<JSONObject> =
        get("${AppConfig.BRAND_COMPANIES_PATH}/$companyId?placeholders=true", AppConfig.businessApiUrl)

    /** The query asking for the placeholders ([withPlaceholders]) as filled for the design [projectId]. */
    private fun placeholdersQuery(withPlaceholders: Boolean, projectId: String?): String =
        listOfNotNull("placeholders=true".takeIf { withPlaceholders }, projectId?.let { "design=$it" })
            .joinToString("&").let { if (it.isEmpty()) "" else "?$it" }

    /**
     * Each of these classes fixes its type argument in a subclass, which is what lets Gson read
     * the generic type at runtime.
     */
    class JsonObjectTypeOne : TypeToken<JSONObject>()

    class JsonArrayTypeOne : TypeToken<JSONArray>()

    class JsonObjectTypeTwo : TypeToken<JSONObject>()

    class JsonArrayTypeTwo : TypeToken<JSONArray>()

    class JsonObjectTypeThree : TypeToken<JSONObject>()

}
