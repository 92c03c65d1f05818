/*
 * Sends one API request and hands its response, success or not, to completion on the main
 * dispatcher. If completion throws, the error is logged with the endpoint, the method and a
 * description of the response. A data format error leads to one more run of completion on
 * uiDispatcher. Any other error, or a second failure, is rethrown to the caller, while
 * cancellation always passes straight through.
 */
package com.dorderio.app.network

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import com.dorderio.core.util.logException

suspend fun sendRequest(
    env: String,
    endpoint: String,
    method: MethodType,
    params: okhttp3.RequestBody?,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    cookies: (okhttp3.Request.Builder.() -> Unit)?,
    completion: suspend (ApiResponse<JSONObject>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    // A null cookies argument becomes an empty builder block, so request always gets a
    // configuration lambda.
    val result = Dorderio.repository.api.request<JSONObject>(
        endpoint,
        params,
        env,
        doNotAppendCredentials,
        method,
        parseErrorResponse,
        ignore403,
        doubleTimeouts,
        grabRedirectUrl,
        cookies ?: {}
    )

    val handled = try {
        // Errors from completion are wrapped in a Result so they can be inspected below;
        // cancellation is rethrown first so it is never wrapped.
        withContext(mainDispatcher) {
            completion(result)
        }
        kotlin.Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        kotlin.Result.failure(e)
    }

    // Returns early when completion finished without an error.
    val error = handled.exceptionOrNull() ?: return

    // Kept if responseDescription throws, so the log message can still be built.
    var description = "Invalid result"
    try {
        description = responseDescription(result)
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        logThrowable(6, t)
    }

    val message = "$endpoint $method: $description"
    // Logged before the type check, so errors that are rethrown are also recorded.
    message.logException(error)

    // Only data format errors are tolerated, anything else propagates
    if (error !is ClassCastException && error !is NullPointerException && error !is JsonSyntaxException &&
        error !is JSONException && error !is JSONRuntimeException
    ) throw error

    // For a tolerated format error, completion receives the same result a second time on
    // uiDispatcher; if it throws again, that error is logged with the same message and rethrown.
    val retried = try {
        withContext(uiDispatcher) {
            completion(result)
        }
        kotlin.Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        kotlin.Result.failure(e)
    }

    retried.exceptionOrNull()?.let {
        message.logException(it)
        throw it
    }
}

/** The status and body of [result], for the log. */
private fun responseDescription(result: ApiResponse<JSONObject>): String =
    "status ${result.status}: ${result.result?.toString() ?: "no body"}"
