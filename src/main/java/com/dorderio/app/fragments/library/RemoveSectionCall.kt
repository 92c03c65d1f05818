/*
 * Sends one request through the shared repository and passes its JSON result to the caller's
 * completion, run on the IO dispatcher. If completion throws a parsing-type error (cast, null,
 * Gson or org.json failure), the error is logged with endpoint and method, and completion runs
 * again on the main dispatcher with a null response and the original status. Cancellation and any
 * other error go back to the caller.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.errorMessage
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.error
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

suspend fun removeSectionCall(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody? = null,
    doNotAppendCredentials: Boolean = false,
    parseErrorResponse: Boolean = false,
    ignore403: Boolean = false,
    doubleTimeouts: Boolean = false,
    grabRedirectUrl: Boolean = false,
    cookies: (Request.Builder.() -> Unit)? = null,
    completion: suspend (ApiResult<JSONObject>) -> Unit
) {
    Analytics.instance.logToConsole("$env$endpoint $method", color = "#26A69A")

    // The request completes before the try block, so only failures inside completion are caught
    // below, not failures of the request itself.
    val result = Dorderio.repository.request<JSONObject>(endpoint, params, env, method, doNotAppendCredentials, parseErrorResponse = parseErrorResponse, ignore403 = ignore403, doubleTimeouts = doubleTimeouts, grabRedirectUrl = grabRedirectUrl, cookies = cookies)
    try {
        withContext(ioDispatcher) { completion(result) }
    } catch (t: Throwable) {
        // Cancellation is rethrown untouched so the coroutine stops instead of being logged as a
        // failure.
        if (t is CancellationException)
            throw t

        // Reading errorMessage can throw too; the fallback "Invalid result" keeps the log line
        // buildable.
        val message = try {
            result.errorMessage
        } catch (t1: Throwable) {
            if (t1 is CancellationException)
                throw t1
            t1.logThrowable()
            "Invalid result"
        }
        val errorMessage = "$endpoint $method: $message"
        Exception(errorMessage, t).logThrowable()

        // Only these parsing failures lead to a second call, so completion must cope with running
        // twice, the second time with a null response.
        when (t) {
            is ClassCastException,
            is NullPointerException,
            is JsonSyntaxException,
            is JSONException,
            is JSONRuntimeException -> {
                // Parsing failed, so hand the status back without a response
                try {
                    withContext(mainDispatcher) { completion(ApiResult(null, result.status)) }
                } catch (t2: Throwable) {
                    if (t2 is CancellationException)
                        throw t2
                    Exception(errorMessage, t2).logThrowable()
                    throw t2
                }
            }
            else -> throw t
        }
    }
}
