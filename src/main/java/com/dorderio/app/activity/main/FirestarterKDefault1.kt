/*
 * Sends a request to the given endpoint through the app repository's API, typed as JSONObject, and
 * passes the possibly null response to a completion callback on the main dispatcher. If the
 * completion throws, the response is described and logged. For cast, null, or JSON parsing
 * exceptions, the same response is handed to the completion a second time, on the UI dispatcher.
 * Any other exception propagates to the caller.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Dorderio
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.describeResult
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logException
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

private suspend fun CoroutineScope.firestarterKDefault1(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    cookies: (okhttp3.Request.Builder.() -> Unit)?,
    completion: suspend CoroutineScope.(ApiResponse<JSONObject>?) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    val repository = Dorderio.repository
    // A TypeToken is built only when JSONObject is absent from allowedTypes; otherwise null is
    // passed for it.
    val res = repository.api.sendRequest(
        JSONObject::class,
        if (JSONObject::class in allowedTypes) null else object : TypeToken<JSONObject>() {},
        endpoint, params, env,
        doNotAppendCredentials, method, parseErrorResponse, ignore403, doubleTimeouts,
        grabRedirectUrl, cookies, null, null
    )

    try {
        withContext(mainDispatcher) {
            completion(res)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the generic Throwable catch so that coroutine
        // cancellation is not treated as a callback failure.
        throw e
    } catch (t: Throwable) {
        val body = try {
            describeResult(res)
        } catch (t: Throwable) {
            // This inner catch also sees cancellation, so it rethrows it in the same way.
            if (t is CancellationException)
                throw t

            // If describing the result fails, the fixed text still gives the log message a body.
            logException(6, t)
            "Invalid result"
        }

        val message = "$endpoint $method: $body"
        message.logException(t)

        // Parsing failures still hand the response to the completion; anything else propagates
        when (t) {
            is ClassCastException,
            is NullPointerException,
            is JsonSyntaxException,
            is JSONException,
            is JSONRuntimeException -> {
                // This second completion call gets the same res; a failure here is logged and then
                // propagates.
                try {
                    withContext(uiDispatcher) {
                        completion(res)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    message.logException(e)
                    throw e
                }
            }
            else -> throw t
        }
    }
}
