/*
 * Runs a JSON request through the shared repository's API and hands the parsed response to a
 * completion callback on a dispatcher. There are two variants that do the same work: an inline one
 * with every option required, and one with defaults. If the callback throws a cast, null or JSON
 * parsing error, the failure is logged with the endpoint, the method and a description of the
 * result. The callback then runs once more with an empty body and the original status. Any other
 * error, or a failure of that second call, is rethrown, and cancellation is rethrown untouched.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.describeResult
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.printStackTrace
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends a request through the shared repository and hands the parsed [ApiResponse] to [completion]
 * on the main thread. If [completion] fails with a parsing error, it is called once more with an
 * empty result that keeps the response status.
 */
internal suspend inline fun firestarterRequest(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody?,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    noinline cookies: (Request.Builder.() -> Unit)?,
    crossinline completion: suspend (ApiResponse<JSONObject>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    val result = Dorderio.sharedRepository.api.sendRequest(
        JSONObject::class,
        if (JSONObject::class in allowedTypes) null else object : TypeToken<JSONObject>() {},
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
            completion(result)
        }
    } catch (e: CancellationException) {
        // Rethrown first, so a cancelled coroutine is not mistaken for a bad result and the
        // callback is not called again.
        throw e
    } catch (e: Throwable) {
        // describeResult may itself throw; that failure is logged and the text falls back to
        // Invalid result, prefixed by endpoint and method.
        val message = try {
            describeResult(result)
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e

            logThrowable(6, e)
            "Invalid result"
        }.let { "$endpoint $method: $it" }

        e.printStackTrace(message)

        when (e) {
            is ClassCastException,
            is NullPointerException,
            is JsonSyntaxException,
            is JSONException,
            is JSONRuntimeException -> {
                try {
                    withContext(uiDispatcher) {
                        // The second call runs on uiDispatcher with a null body but the original
                        // status, so the callback can still react to the status.
                        completion(ApiResponse(null, result.status))
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    e.printStackTrace(message)
                    throw e
                }
            }
            else -> throw e
        }
    }

}

/**
 * Non-inline counterpart with defaults; here the first callback call runs on uiDispatcher and the
 * retry runs on mainDispatcher.
 */
suspend fun CoroutineScope.requestFirestarter(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody?,
    doNotAppendCredentials: Boolean = false,
    parseErrorResponse: Boolean = true,
    ignore403: Boolean = false,
    doubleTimeouts: Boolean = false,
    grabRedirectUrl: Boolean = false,
    cookies: (Request.Builder.() -> Unit)? = null,
    completion: suspend (ApiResponse<JSONObject>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    val api = Dorderio.sharedRepository.api
    // Classes in this set are parsed without a TypeToken
    val typeToken = if (JSONObject::class in allowedTypes) null else object : TypeToken<JSONObject>() {}

    val r = api.sendRequest(
        JSONObject::class,
        typeToken,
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

    // The failure is kept as a value so that its handling below happens outside the catch; null
    // means the callback finished.
    val error: Throwable? = try {
        withContext(uiDispatcher) {
            completion(r)
        }
        null
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        t
    }
    if (error == null) return

    var details = "Invalid result"
    try {
        details = describeResult(r)
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        logThrowable(6, t)
    }
    val message = "$endpoint $method: $details"
    // The callback's failure is logged as the cause of an exception whose message names the
    // endpoint, the method and the result.
    logThrowable(6, Exception(message, error))

    // Only these five error types get the empty-body retry; anything else propagates unchanged.
    if (error !is ClassCastException && error !is NullPointerException && error !is JsonSyntaxException &&
        error !is JSONException && error !is JSONRuntimeException
    ) {
        throw error
    }

    // A result that could not be handled is passed on again without its body
    try {
        withContext(mainDispatcher) {
            completion(ApiResponse(null, r.status))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        logThrowable(6, Exception(message, t))
        // A failing retry is logged and rethrown, so the callback is called at most twice.
        throw t
    }
}
