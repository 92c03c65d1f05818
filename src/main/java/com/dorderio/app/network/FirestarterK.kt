package com.dorderio.app.network

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.uiDispatcher
import com.dorderio.core.util.w
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody as a0_2
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends the request, then passes the result, possibly null, to completion on the UI dispatcher. If
 * completion fails with a parsing-type error, it is run a second time on the default dispatcher
 * with the same result.
 */
suspend fun FirestarterK(
    env: String,
    endpoint: String,
    method: MethodType = MethodType.GET,
    params: a0_2? = null,
    doNotAppendCredentials: Boolean = false,
    parseErrorResponse: Boolean = false,
    ignore403: Boolean = false,
    doubleTimeouts: Boolean = false,
    grabRedirectUrl: Boolean = false,
    cookies: (Response.() -> Unit)? = null,
    completion: suspend (ApiResult<JSONObject>?) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    val res = Dorderio.sharedRepository.api.sendRequest(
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
    ) as ApiResult<JSONObject>?

    try {
        withContext(uiDispatcher) {
            completion(res)
        }
    } catch (t: CancellationException) {
        // Cancellation is rethrown before the generic catch so coroutine cancellation is never
        // logged or retried.
        throw t
    } catch (t: Throwable) {
        val msg = try {
            describeResult(res)
        } catch (e: Throwable) {
            // The inner catch also swallows cancellation, so it is rethrown here as well.
            if (e is CancellationException) throw e
            logThrowable(6, e)
            "Invalid result"
        }.let { "$endpoint $method: $it" }

        w(msg, t)

        // Any other error type is rethrown without a second completion call.
        when (t as Throwable) {
            is ClassCastException, is NullPointerException,
            is JsonSyntaxException, is JSONException, is JSONRuntimeException -> { // parsing error, the completion still gets the result
                try {
                    withContext(defaultDispatcher) {
                        completion(res)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    w(msg, e)
                    // A failure in the second attempt is logged and propagated; completion is not
                    // called a third time.
                    throw e
                }
            }
            else ->
                throw t
        }
    }
}
