/*
 * Sends a request that expects a JSON array and delivers the result to a completion callback on
 * the main dispatcher. If the callback throws a parsing or casting error, the failure is logged
 * with the endpoint, the method and a description of the result. The callback is then called once
 * more on the UI dispatcher with an empty result that carries only the status. Any other error,
 * and cancellation, is rethrown to the caller.
 */
package com.dorderio.app.fragments

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.describeResult
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logException
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException
import java.util.concurrent.CancellationException

suspend fun userProjectsFetchItemsRequest(env: String, endpoint: String, method: MethodType, params: RequestBody, doNotAppendCredentials: Boolean, parseErrorResponse: Boolean, ignore403: Boolean, doubleTimeouts: Boolean, grabRedirectUrl: Boolean, cookies: (okhttp3.Request.Builder.() -> Unit)?, completion: suspend (ApiResult<*>) -> Unit) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    // A type token is only needed for types that are not handled directly
    val result = Dorderio.repository.api.sendRequest(
        JSONArray::class,
        if (JSONArray::class in allowedTypes) null else UserProjectsJsonArrayTypeToken(),
        endpoint, params, env,
        doNotAppendCredentials, method,
        parseErrorResponse, ignore403, doubleTimeouts, grabRedirectUrl, cookies, null, null
    )

    try {
        withContext(mainDispatcher) {
            completion(result)
        }
    } catch (ex: Throwable) {
        // Cancellation is rethrown first so the coroutine stops instead of being treated as a
        // failed callback.
        if (ex is CancellationException) throw ex

        // Fallback text that is kept if describeResult itself throws.
        var status: Any? = "Invalid result"

        try {
            status = describeResult(result)
        } catch (ex: Throwable) {
            if (ex is CancellationException) throw ex

            logException(6, ex)
        }

        val message = "$endpoint $method: $status"
        message.logException(ex)

        // Only these parse or cast failures are recovered from; every other exception propagates
        // after logging.
        when (ex) {
            is ClassCastException,
            is NullPointerException,
            is JsonSyntaxException,
            is JSONException,
            is JSONRuntimeException -> {}
            else -> throw ex
        }

        // Deliver an empty result that only carries the status
        try {
            withContext(uiDispatcher) {
                completion(ApiResult<JSONArray>(null, result.status))
            }
        } catch (ex: Throwable) {
            if (ex is CancellationException) throw ex

            message.logException(ex)
            // A failure in the fallback callback is logged and rethrown, so completion runs at
            // most twice.
            throw ex
        }
    }
}
