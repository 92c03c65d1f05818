package com.dorderio.app.network

import com.dorderio.app.AppConfig
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.appName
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
import com.google.gson.reflect.TypeToken
import kotlin.reflect.KClass
import kotlin.reflect.cast
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

private open class ApiImpl {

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
        // Error bodies are appended to the log line only for unsuccessful responses.
        val statusExplanation = if (okHttpResponse.isSuccessful) "" else " <${response?.firestarterBody()}>"

        Analytics.logToConsole("$status $method: $env$endpoint$statusExplanation", "#4CAF50")

        // An empty or missing body yields a null result but still returns the real status code.
        val result = if (response.isNullOrEmpty()) {
            verbose("OkHTTP Response unsuccessful or empty: $endpoint $method")
            verbose("status code: $status : $endpoint $method")

            null
        } else if (grabRedirectUrl && resultType == HttpUrl::class) {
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
        if (calls.isEmpty())
            // An empty batch sends nothing and reports an empty list with a 207 overall status.
            return emptyList<ApiResponse<Any?>>() to ApiResponse(null, status = 207)

        if (calls.size == 1) {
            val (endpoint, method, params) = calls.first()
            // GET calls and calls with no params (null or Unit) carry no body; any other
            // unrecognized params object is sent as JSON built from its toString().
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
                    { builder -> params.keys().forEach { key -> builder.a(key, params.optString(key)) } }
                else
                    null

            return executeRequest(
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

                // A single call bypasses the batch endpoint, but the overall status is still
                // reported as 207 unless the call got a 403 or a server error, so callers see the
                // same shape as a real batch.
                listOf(it) to ApiResponse(
                    null,
                    status = if (status != 403 && status < 500) 207 else status
                )
            }
        }

        val requests = JSONArray()

        val oAuthToken = token
        val userToken = userToken
        val userHash = userHash
        val language = locale.getIso639LanguageCode()
        val appName = appName
        val flavour = flavour.let { if (it.isNotEmpty()) "; flavour=$it" else "" }

        // All batched sub-requests share one Cookie header built once here, so every call in the
        // batch carries the same user token, hash, locale and app name.
        val cookies = "mobile=android; user_token=${userToken}; user_hash=${userHash}; ver=6.1.5; locale=$language; app_name=$appName$flavour"

        val userAgent = userAgent

        val authorization =
            if (oAuthToken != null) {
                // The OAuth token is sent as Bearer only to the API or auth URL; any other base
                // URL gets it under the Basic scheme instead. Without a token, Basic credentials
                // are built from the user token and hash.
                if (baseUrl == AppConfig.getApiUrl() || baseUrl == AppConfig.getAuthUrl()) "Bearer $oAuthToken"
                else "Basic $oAuthToken"
            } else Credentials.basic(userToken, userHash)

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

                                if (params is RequestBody)
                                    // A RequestBody param keeps its own content type, while JSON
                                    // objects and arrays are labelled with the JSON media type.
                                    // Other params get no content-type header.
                                    headers.put("content-type", params.contentType())
                                else if (params is JSONObject || params is JSONArray)
                                    headers.put("content-type", JSON_MEDIA_TYPE)
                            }
                    )
                    .also {
                        if (params != null && params != Unit)
                            // The body is sent as the string form of params, so a JSONObject goes
                            // out as serialized JSON text.
                            it.put("body", params.toString())
                    }
            )
        }

        return executeRequest(
            resultType = JSONArray::class,
            typeToken = if (JSONArray::class in getAllowedTypes()) null else object : TypeToken<JSONArray>() { },
            endpoint = "business/batch",
            params = jsonArrayRequestBody(requests),
            baseUrl = baseUrl,
            doNotAppendCredentials = doNotAppendCredentials,
            method = MethodType.POST,
            parseErrorResponse = parseErrorResponse,
            ignore403 = ignore403
        ).let { it: ApiResponse<JSONArray> ->
            var idCounter = 0
            val results = it.result?.forEachJsonObject(ArrayList<ApiResponse<Any?>>()) {
                val status = it.getInt("status")
                // Results are matched to calls by position, not by the "id" field, so this relies
                // on the batch response listing entries in the same order as the requests were
                // sent.
                val (endpoint, m, _) = calls[idCounter++]
                // Bodies of non-2xx sub-responses are only parsed when parseErrorResponse is set;
                // otherwise their result is null but their own status is kept.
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

    class JsonObjectTypeOne : TypeToken<JSONObject>()

    class JsonArrayTypeOne : TypeToken<JSONArray>()

    class JsonObjectTypeTwo : TypeToken<JSONObject>()

    class JsonArrayTypeTwo : TypeToken<JSONArray>()

    class JsonObjectTypeThree : TypeToken<JSONObject>()

}
