/*
 * Sends one API request that expects a JSONObject and passes the response to a completion callback
 * on the main dispatcher. Cancellation is always rethrown. If the callback fails with a cast, null
 * or JSON parse error, the failure is logged with the endpoint, the method and a description of
 * the response. The callback then runs once more with an empty body that keeps the status. Any
 * other error is logged and rethrown.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.describeResult
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logError
import com.dorderio.core.util.logException
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

suspend fun firestarterKDefault(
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
    completion: suspend (ApiResponse<JSONObject>) -> Unit
) {
    // This is logged before the request, so the call still shows in the console if sendRequest
    // throws.
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    // A type token is only needed for types the API cannot map on its own
    val result = if (allowedTypes.contains(JSONObject::class)) null else object : TypeToken<JSONObject>() {}

    // The call sits outside the try, so exceptions from sendRequest reach the caller without
    // taking the retry path.
    val res: ApiResponse<JSONObject> =
        Dorderio.repository.api.sendRequest(
            JSONObject::class,
            result,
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
        withContext(mainDispatcher) {
            completion(res)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // This text stays in place if describeResult throws. That error is logged and swallowed
        // unless it is a cancellation.
        var resonse = "Invalid result"
        try {
            resonse = describeResult(res)
        } catch (t: Throwable) {
            if (t is CancellationException)
                throw t

            logException(6, t)
        }

        val message = "$endpoint $method: $resonse"
        e.logError(message)

        // Only these five exception types lead to the retry. For example, an IllegalStateException
        // from the callback is rethrown right after logging.
        if (e !is ClassCastException && e !is NullPointerException && e !is JsonSyntaxException && e !is JSONException && e !is JSONRuntimeException)
            throw e

        try {
            // Second attempt on the UI dispatcher with an empty result that keeps the status; a
            // failure here is logged with the same message and rethrown.
            withContext(uiDispatcher) {
                completion(ApiResponse(null, res.status))
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            t.logError(message)
            throw t
        }
    }
}
