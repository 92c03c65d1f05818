/*
 * Wraps the app repository's requests so that each result reaches a completion callback on the
 * main dispatcher. Both functions log the call, send it and run the completion. Coroutine
 * cancellation passes straight through, while any other throwable from the completion is logged
 * with a description of the result. Parsing and null-access throwables lead to a second completion
 * call that carries only the response status, and all other throwables are rethrown to the caller.
 */
package com.dorderio.app.network

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.catchOnMainThread
import com.dorderio.core.util.error
import com.dorderio.core.util.logException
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

/**
 * Inline with a reified T lets the repository request be typed at each call site. Cookies is
 * handed on to the repository and completion is called inside a withContext block, so both must be
 * noinline.
 */
suspend inline fun <reified T : Any> FirestarterK(
    env: String,
    endpoint: String,
    method: MethodType? = null,
    params: okhttp3.RequestBody? = null,
    doNotAppendCredentials: Boolean = false,
    parseErrorResponse: Boolean = true,
    ignore403: Boolean = false,
    doubleTimeouts: Boolean = false,
    grabRedirectUrl: Boolean = false,
    noinline cookies: okhttp3.Request.Builder.() -> Unit = {},
    noinline completion: suspend (ApiResponse<T>) -> Unit
) {
    // Without a method given, a request with a body is a POST
    val method = method ?: if (params == null) MethodType.GET else MethodType.POST
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    val response = Dorderio.repository.request<T>(
        endpoint = endpoint,
        params = params,
        env = env,
        doNotAppendCredentials = doNotAppendCredentials,
        method = method,
        parseErrorResponse = parseErrorResponse,
        ignore403 = ignore403,
        doubleTimeouts = doubleTimeouts,
        grabRedirectUrl = grabRedirectUrl,
        cookies = cookies
    )
    try {
        withContext(mainDispatcher) {
            completion(response)
        }
    } catch (e: CancellationException) {
        // Rethrowing cancellation keeps a cancelled caller from being treated as a parsing failure
        // and from receiving a second completion.
        throw e
    } catch (e: Throwable) {
        var description = "Invalid result"
        // Description keeps "Invalid result" unless describeResult completes inside
        // catchOnMainThread.
        catchOnMainThread {
            description = describeResult(response)
        }
        val message = "$endpoint $method: $description"
        message.logException(e)
        // Only these parsing and null-access types lead to the fallback; an IllegalStateException
        // from the completion, for example, is rethrown after logging.
        if (e !is ClassCastException && e !is NullPointerException && e !is JsonSyntaxException
            && e !is JSONException && e !is JSONRuntimeException
        ) {
            throw e
        }

        // Parsing failures hand the completion an empty result instead
        try {
            withContext(uiDispatcher) {
                completion(ApiResponse<T>(null, response.status))
            }
        } catch (fallbackError: CancellationException) {
            throw fallbackError
        } catch (fallbackError: Throwable) {
            message.logException(fallbackError)
            // A failure in the fallback is logged under the same message and rethrown, so the
            // completion runs at most twice.
            throw fallbackError
        }
    }
}

/**
 * Sends the request, then hands the result to the completion on the main dispatcher; the
 * completion may be called a second time, on the main dispatcher, if it throws while parsing.
 */
suspend fun firestarterRequest(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody,
    doNotAppendCredentials: Boolean = false,
    parseErrorResponse: Boolean = true,
    ignore403: Boolean = false,
    doubleTimeouts: Boolean = false,
    grabRedirectUrl: Boolean = false,
    cookies: (okhttp3.Request.Builder.() -> Unit)? = null,
    completion: suspend (ApiResult<JSONObject>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    // TypeToken is left null when allowedTypes already lists JSONObject; otherwise an anonymous
    // TypeToken subclass is passed.
    val t = Dorderio.repository.api.sendRequest(
        type = JSONObject::class,
        typeToken = if (allowedTypes.contains(JSONObject::class)) null
        else object : TypeToken<JSONObject>() { },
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
            completion(t)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // The description falls back to "Invalid result" when describeResult throws, but a
        // cancellation raised there still ends the call.
        val msg = try {
            describeResult(t)
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e

            logThrowable(6, e)
            "Invalid result"
        }

        error("$endpoint $method: $msg", e)
        // Retry covers the same five throwable types as FirestarterK, so both entry points handle
        // the same parsing failures alike.
        val retry = e is ClassCastException
                || e is NullPointerException
                || e is JsonSyntaxException
                || e is JSONException
                || e is JSONRuntimeException
        if (retry) {
            // Parsing failures are reported to the completion as a result without content
            try {
                withContext(mainDispatcher) {
                    // The fallback result carries t's status and leaves its other fields at their
                    // defaults.
                    completion(ApiResult(status = t.status))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                error("$endpoint $method: $msg", e)
                throw e
            }
        } else {
            throw e
        }
    }
}
