/*
 * Sends one request through the shared versioned endpoints repository and hands its JSONObject
 * response to a caller block on the main dispatcher. When the block throws, cancellation passes
 * straight through, and other errors are logged together with a description of the response.
 * Parse-type errors rerun the block once on that same response without sending a new request.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.describeResponse
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CancellationException
import com.dorderio.core.util.logException

/**
 * Sends one request to env+endpoint, then runs body with the response on the main dispatcher.
 * Parse-type failures in body get one retry, also on the main dispatcher.
 */
suspend fun kRequest(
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
    body: suspend CoroutineScope.(ApiResponse<JSONObject>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    // No type token is passed for types listed in allowedTypes
    val typeToken = if (allowedTypes.contains(JSONObject::class)) null else object : TypeToken<JSONObject>() {}
    // sendRequest is awaited before any switch to mainDispatcher, so only body runs on the main
    // dispatcher.
    val result = Dorderio.sharedVersionedEndpointsRepository.api.sendRequest(
        JSONObject::class, typeToken, endpoint, params, env, doNotAppendCredentials, method,
        parseErrorResponse, ignore403, doubleTimeouts, grabRedirectUrl, cookies, null, null
    )

    try {
        withContext(mainDispatcher) {
            body(result)
        }
    } catch (e: Throwable) {
        // Cancellation must propagate so the coroutine stops; it is never logged or retried.
        if (e is CancellationException)
            throw e

        // If describing the response itself fails, a fixed text stands in so the original error
        // still gets logged.
        val n = try {
            describeResponse(result)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e

            logThrowable(6, e)
            "Invalid result"
        }

        val s = "$endpoint $method: $n"
        s.logException(e)

        // Only these cast and parse errors earn the retry; any other error is rethrown after
        // logging.
        if (
            e is ClassCastException ||
            e is NullPointerException ||
            e is JsonSyntaxException ||
            e is JSONException ||
            e is JSONRuntimeException
        ) {
            // This is the second and last attempt, using the same result; a second failure is
            // logged under the same message and rethrown.
            try {
                withContext(mainDispatcher) {
                    body(result)
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e

                s.logException(e)
                throw e
            }
        } else {
            throw e
        }
    }
}
