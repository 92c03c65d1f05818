/*
 * Sends one API request through the shared repository, expecting a JSONObject, then hands the
 * result to the caller's completion on the IO dispatcher. If the completion throws, the failure is
 * logged with endpoint, method and the result's error message. Parsing-type failures cause a
 * second completion call on the main dispatcher with a result that keeps only the status. Other
 * failures are rethrown, and cancellation is rethrown at every catch.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.logException
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.errorMessage
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * A null env falls back to AppConfig.apiUrl. The completion can run twice: once with the real
 * result and again with an empty one if the first call throws a parsing-type error.
 */
private suspend fun firestarterK(
    env: String?, endpoint: String, method: MethodType,
    params: RequestBody?,
    doNotAppendCredentials: Boolean, parseErrorResponse: Boolean, ignore403: Boolean,
    doubleTimeouts: Boolean, grabRedirectUrl: Boolean, cookies: (okhttp3.Request.Builder.() -> Unit)?,
    completion: suspend (ApiResult<JSONObject>?) -> Unit
) {
    // Logged before sending, so the line appears even if the request itself fails.
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    // A type token is only passed for result types outside allowedTypes
    val result = Dorderio.repository.api.sendRequest(
        JSONObject::class,
        if (JSONObject::class in allowedTypes) null else object : TypeToken<JSONObject>() {},
        endpoint = endpoint, params = params, env = env ?: AppConfig.apiUrl, doNotAppendCredentials = doNotAppendCredentials, method = method, parseErrorResponse = parseErrorResponse,
        ignore403 = ignore403, doubleTimeouts = doubleTimeouts, grabRedirectUrl = grabRedirectUrl, cookies = cookies, null, null
    )

    try {
        // The first completion call runs on the IO dispatcher, while the retry below runs on the
        // main dispatcher.
        withContext(ioDispatcher) {
            completion(result)
        }
    } catch (u: CancellationException) {
        // Rethrown so that coroutine cancellation is not swallowed by the generic handler below.
        throw u
    } catch (t: Throwable) {
        // Reading errorMessage can itself throw. The fallback text keeps that from hiding the
        // original failure t.
        val message = try {
            result.errorMessage
        } catch (u: CancellationException) {
            throw u
        } catch (t2: Throwable) {
            logThrowable(6, t2)
            "Invalid result"
        }

        "$endpoint $method: $message".logException(t)

        // Parsing failures are handed to the completion as a result without data
        if (
            t is ClassCastException ||
            t is NullPointerException ||
            t is JsonSyntaxException ||
            t is JSONException ||
            t is JSONRuntimeException
        ) {
            try {
                withContext(mainDispatcher) {
                    // Only the original status survives here, and the data is null.
                    completion(ApiResult(null, result.status))
                }
            } catch (u: CancellationException) {
                throw u
            } catch (t: Throwable) {
                "$endpoint $method: $message".logException(t)

                // A failure in the retry is logged a second time and then passed to the caller.
                throw t
            }
        } else {
            // Errors other than parsing errors reach the caller after being logged.
            throw t
        }
    }
}
