/*
 * Sends a request through the shared versioned-endpoints API, expecting a JSON object, and passes
 * the result to a suspend completion on the UI dispatcher. If the completion throws, the failure
 * is logged with a description of the result. Parsing-type exceptions then cause a second
 * completion call with no data but the same status, while any other exception propagates.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Dorderio
import com.dorderio.app.AppConfig
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.describeResult
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logFailure
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

@Suppress("unused")
suspend fun firestarterKDefault(
    env: String?,
    endpoint: String?,
    method: MethodType,
    params: RequestBody?,
    doNotAppendCredentials: Boolean = false,
    parseErrorResponse: Boolean = false,
    ignore403: Boolean = false,
    doubleTimeouts: Boolean = false,
    grabRedirectUrl: Boolean = false,
    cookies: (okhttp3.Request.Builder.() -> Unit)? = null,
    completion: suspend (ApiResult<JSONObject>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")
    // A type token is passed only when JSONObject is not in allowedTypes. A null env falls back to
    // AppConfig.apiUrl, and a null endpoint becomes an empty string.
    val result = Dorderio.sharedVersionedEndpointsRepository.api.sendRequest<JSONObject>(
        JSONObject::class, if (JSONObject::class in allowedTypes) null else JsonObjectTypeToken(),
        endpoint.orEmpty(), params, env ?: AppConfig.apiUrl, doNotAppendCredentials, method, parseErrorResponse,
        ignore403, doubleTimeouts, grabRedirectUrl, cookies, null, null
    )
    try {
        withContext(uiDispatcher) {
            completion(result)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown here so it is neither logged nor turned into an empty result.
        throw e
    } catch (e: Throwable) {
        // If describing the result throws, the text falls back to "Invalid result" so the original
        // error still gets logged, e.g. "<endpoint> <method>: Invalid result".
        val text = "Invalid result".let {
            try {
                describeResult(result)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                logThrowable(6, e)
                it
            }
        }.let { "$endpoint $method: $it" }
        logFailure(text, e)

        // Parsing failures are reported to the caller as a result without data
        if (e is ClassCastException || e is NullPointerException || e is JsonSyntaxException ||
            e is JSONException || e is JSONRuntimeException
        ) {
            // On this path the completion runs twice; a failure on the second call is logged and
            // rethrown.
            try {
                withContext(uiDispatcher) {
                    completion(ApiResult(null, result.status))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logFailure(text, e)
                throw e
            }
        } else {
            // Any other exception propagates to the caller unchanged.
            throw e
        }
    }
}
