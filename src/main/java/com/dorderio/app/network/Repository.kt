package com.dorderio.app.network

import app.dispatch.CoroutineDispatchers
import com.dorderio.app.AppConfig
import com.dorderio.app.model.Cache
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.network.model.CacheFile
import com.dorderio.app.utilities.credentialsUnavailable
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

    /** Ends the session on the server; [reason] is logged with it. */
    suspend fun logout(reason: String) = api.logOut(reason)

    companion object {
        /** Result types the API service parses itself, without a Gson type token. */
        val plainTypes = setOf(String::class, Any::class, JSONObject::class, JSONArray::class)
    }
}
