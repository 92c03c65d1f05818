/*
 * Sends a request through the repository API expecting a JSONObject result, then hands that result
 * to the caller's completion block, first on the IO dispatcher. If the completion fails with a
 * cast, null or JSON parsing error, the failure is logged together with the response's error
 * message and the completion is run again on the main dispatcher. Other failures are rethrown.
 * Cancellation exceptions are rethrown unchanged at every catch.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.getAllowedTypes
import com.dorderio.app.network.errorMessage
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.printStackTrace
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

// COROUTINES *********************************************************************************************************

suspend fun GeneratedTemplates.firestarterK(
    endpoint: String,
    method: MethodType,
    params: RequestBody? = null,
    env: String,
    doNotAppendCredentials: Boolean = false,
    parseErrorResponse: Boolean = false,
    ignore403: Boolean = false,
    doubleTimeouts: Boolean = false,
    grabRedirectUrl: Boolean = false,
    cookies: ((Any?) -> Unit)? = null,
    completion: suspend ApiResult<Any?>?.() -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    // A type token is only passed for types that the API can't handle directly
    val result = Dorderio.repository.api.sendRequest(
        JSONObject::class,
        if (getAllowedTypes().contains(JSONObject::class)) null else object : TypeToken<JSONObject>() {},
        endpoint, params, env, doNotAppendCredentials, method, parseErrorResponse, ignore403, doubleTimeouts,
        grabRedirectUrl, cookies, null, null
    )

    // The completion runs off the main thread first; only a failure inside it leads to the
    // fallback below.
    try {
        withContext(ioDispatcher()) {
            completion(result as ApiResult<Any?>?)
        }
    } catch (t: Throwable) {
        // Rethrowing cancellation keeps coroutine cancellation working instead of treating it as a
        // request failure.
        if (t is CancellationException) throw t

        // The error text only feeds the log message; if extracting it fails, "Invalid result" is
        // used instead.
        val responseError = try {
            result.errorMessage()
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            logThrowable(6, t)
            "Invalid result"
        }

        val message = "$endpoint $method: $responseError"
        t.printStackTrace(6, message)

        // Only cast, null and JSON parsing failures fall through to the retry; anything else
        // propagates to the caller.
        when (t) {
            is ClassCastException,
            is NullPointerException,
            is JsonSyntaxException,
            is JSONException,
            is JSONRuntimeException -> {
            }
            else -> throw t
        }

        // The same result is passed to the completion a second time on the main dispatcher, so the
        // completion can run twice for one request.
        try {
            withContext(mainDispatcher) {
                completion(result as ApiResult<Any?>?)
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            e.printStackTrace(6, message)
            // A failure in the second run is logged with the same message and then rethrown.
            throw e
        }
    }
}
