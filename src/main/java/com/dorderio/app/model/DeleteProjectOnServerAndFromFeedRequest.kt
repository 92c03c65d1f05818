/*
 * Sends a request through the repository API that expects a JSON array, then hands the response to
 * the caller's completion on the main dispatcher. If completion throws, the failure is logged with
 * the endpoint, method and a description of the result. Errors of the parsing kinds are turned
 * into a second completion call with an empty response that keeps only the status. Other errors
 * and cancellation are rethrown.
 */
package com.dorderio.app.model

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.ApiTypes
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.describeResult
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException
import com.dorderio.core.util.logException

suspend fun CoroutineScope.deleteProjectOnServerAndFromFeedRequest(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody?,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    cookies: (okhttp3.Request.Builder.() -> Unit)?,
    completion: suspend (ApiResponse<JSONArray>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    val result = Dorderio.repository.api.sendRequest(
        JSONArray::class,
        // Types the API layer parses by itself need no type token
        if (ApiTypes.typesWithoutTypeToken().contains(JSONArray::class)) null else object : TypeToken<JSONArray>() {},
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
        null,
        null
    )

    try {
        withContext(mainDispatcher()) {
            completion(result)
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown at once so the coroutine stops, and it is never logged or
        // turned into an empty response.
        if (e is CancellationException) throw e

        // This text is used only when describeResult itself throws.
        var errorMessage: String? = "Invalid result"
        try {
            errorMessage = describeResult(result)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            logThrowable(6, t)
        }
        val message = "$endpoint $method: $errorMessage"
        message.logException(e)

        // Completion may run twice. It first gets the parsed result, and if that call threw one of
        // these kinds, it gets ApiResponse(null, status) on uiDispatcher.
        if (e is ClassCastException ||
            e is NullPointerException ||
            e is JsonSyntaxException ||
            e is JSONException ||
            e is JSONRuntimeException
          ) {
            // Parse failures are reported as an empty response carrying the status code
            try {
                withContext(uiDispatcher) {
                    completion(ApiResponse(null, result.status))
                }
            } catch (e2: Throwable) {
                // A failure in the second completion call is logged and rethrown, with no further
                // attempt.
                if (e2 is CancellationException) throw e2
                message.logException(e2)
                throw e2
            }
        } else {
            throw e
        }
    }
}
