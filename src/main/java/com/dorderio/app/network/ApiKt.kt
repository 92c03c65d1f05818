/*
 * Inline reified wrappers that capture the type argument T and forward every option to sendBatch
 * or sendRequest on ApiService. For a T listed in allowedTypes they pass null instead of a type
 * token; otherwise they create an anonymous Gson TypeToken subclass, which keeps the full generic
 * type, such as List<Foo>, available at runtime. The defaults decide whether credentials are added
 * and which HTTP method is used.
 */
package com.dorderio.app.network

import com.dorderio.app.AppConfig
import com.google.gson.reflect.TypeToken
import com.dorderio.app.utilities.credentialsUnavailable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Target types that get null in place of a TypeToken.
 */
val allowedTypes = setOf(String::class, Any::class, JSONObject::class, JSONArray::class)

/**
 * Sends the calls list through unchanged and returns one response per call, paired with a
 * JSONArray response.
 */
suspend inline fun <reified T : Any> ApiService.requestMultiple(
    calls: List<Triple<String, MethodType, Any?>>,
    doNotAppendCredentials: Boolean = credentialsUnavailable(),
    parseErrorResponse: Boolean = false,
    ignore403: Boolean = false,
    baseUrl: String = AppConfig.baseUrl,
    dispatcher: CoroutineDispatcher = Dispatchers.Default
): Pair<List<ApiResponse<T>>, ApiResponse<JSONArray>> = sendBatch(
    T::class,
    if (T::class in allowedTypes) null else object : TypeToken<T>() {},
    calls,
    doNotAppendCredentials,
    parseErrorResponse,
    ignore403,
    baseUrl,
    dispatcher
)

/**
 * The method defaults to GET when params is null and to POST otherwise. The cookies and
 * additionalHeaders lambdas are noinline because they are passed on as values to sendRequest.
 */
suspend inline fun <reified T : Any> ApiService.request(
    endpoint: String,
    params: RequestBody? = null,
    env: String = AppConfig.apiUrl,
    // Static and CDN environments never get credentials appended
    doNotAppendCredentials: Boolean = env == "https://static.example/assets/" ||
        env == AppConfig.staticUrl ||
        env == AppConfig.s3Url ||
        credentialsUnavailable(),
    method: MethodType = if (params == null) MethodType.GET else MethodType.POST,
    parseErrorResponse: Boolean = false,
    ignore403: Boolean = false,
    doubleTimeouts: Boolean = false,
    grabRedirectUrl: Boolean = false,
    noinline cookies: Request.Builder.() -> Unit = {},
    noinline additionalHeaders: Request.Builder.() -> Unit = {},
    dispatcher: CoroutineDispatcher = Dispatchers.Default
): ApiResponse<T> = sendRequest(
    T::class,
    if (T::class in allowedTypes) null else object : TypeToken<T>() {},
    endpoint,
    params,
    env,
    doNotAppendCredentials,
    method,
    parseErrorResponse,
    ignore403,
    doubleTimeouts,
    grabRedirectUrl,
    cookies,
    additionalHeaders,
    dispatcher
)
