/*
 * Sends a request through the repository api expecting a JSONObject, then runs the caller's
 * completion on the main dispatcher with the result as receiver. Failures thrown by the
 * completion, other than cancellation, are logged under an endpoint and method message.
 * Parsing-type exceptions give the completion a second run on the ui dispatcher, and others are
 * rethrown.
 */
package com.dorderio.app.fragments

import com.dorderio.core.util.logException
import com.dorderio.app.Dorderio
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.RequestResult
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.errorMessage
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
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
    completion: suspend RequestResult<JSONObject>.() -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", color = "#26A69A")

    val api = Dorderio.repository.api
    // The type token is null when JSONObject is in allowedTypes; otherwise an anonymous TypeToken
    // subclass carries the type. Exceptions from this call are outside the try below and propagate
    // unchanged.
    val result = api.sendRequest(
        type = JSONObject::class,
        typeToken = if (JSONObject::class in allowedTypes) null else object : TypeToken<JSONObject>() {},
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
        withContext(mainDispatcher) {
            result.completion()
            return@withContext
        }
    } catch (e: CancellationException) {
        // This catch must stay ahead of the Throwable one so coroutine cancellation is never
        // logged or retried.
        throw e
    } catch (t: Throwable) {
        // Reading errorMessage can itself throw, so the fallback text "Invalid result" is used
        // after logging that throwable.
        val errorMessage = try {
            result.errorMessage
        } catch (u: Throwable) {
            if (u is CancellationException) throw u
            logThrowable(6, u)
            "Invalid result"
        }
        // For example, endpoint "orders", method GET and error "timeout" give "orders GET:
        // timeout".
        val message = "$endpoint $method: $errorMessage"

        message.logException(t)

        when (t) {
            is ClassCastException, is NullPointerException, is JsonSyntaxException, is JSONException, is JSONRuntimeException -> {
                // Parsing failures still hand the result to the completion once more
                return try {
                    // The retry runs on uiDispatcher rather than mainDispatcher.
                    withContext(uiDispatcher) {
                        result.completion()
                        return@withContext
                    }
                } catch (u: Throwable) {
                    // A second failure is passed to logException and rethrown. Cancellation skips that
                    // call.
                    if (u is CancellationException) throw u
                    message.logException(u)
                    throw u
                }
            }
            else -> throw t
        }
    }
}
