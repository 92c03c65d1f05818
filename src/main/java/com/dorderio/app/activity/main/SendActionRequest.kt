/*
 * Sends a request through the repository API, then passes the JSON response to a completion
 * callback on the main dispatcher. If that callback throws a parsing-style exception (cast, null
 * pointer, Gson or org.json errors), the callback runs again on errorDispatcher with a response
 * that keeps only the original status and has null data. Any other exception, and every coroutine
 * cancellation, propagates to the caller.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.describeResponse
import com.dorderio.app.network.getAllowedTypes
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.e
import com.dorderio.core.util.errorDispatcher
import com.dorderio.core.util.getMainDispatcher
import com.dorderio.core.util.logThrowable
import com.google.gson.JsonSyntaxException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

suspend fun sendActionRequest(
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
    completion: suspend (ApiResponse<JSONObject>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    // The request runs in the caller's coroutine context, and only the completion callback
    // switches dispatcher.
    val r = Dorderio.repository.api.sendRequest(
        JSONObject::class,
        // Types the API already handles need no type token
        if (getAllowedTypes().contains(JSONObject::class)) null else JsonObjectTypeToken(),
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
        additionalHeaders = null,
        dispatcher = null
    )

    try {
        withContext(getMainDispatcher()) {
            completion(r)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the Throwable branch so it never goes through the error
        // handling below.
        throw e
    } catch (e: Throwable) {
        // Building the description can throw too, so a fallback text is used, giving for example
        // "orders GET: Invalid result".
        val s = try {
            describeResponse(r)
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            logThrowable(6, t)
            "Invalid result"
        }.let { "$endpoint $method: $it" }

        s.e(e)

        // Only these exception types lead to the second call, so the callback may run twice: first
        // with r, then with the null-data response.
        if (
            e is ClassCastException ||
            e is NullPointerException ||
            e is JsonSyntaxException ||
            e is JSONException ||
            e is JSONRuntimeException
        ) {
            try {
                withContext(errorDispatcher) {
                    completion(ApiResponse(null, r.status))
                }
            } catch (t: CancellationException) {
                throw t
            } catch (t: Throwable) {
                s.e(t)
                // If the second call fails, its exception is rethrown in place of the original
                // one.
                throw t
            }
        } else
            throw e
    }
}
