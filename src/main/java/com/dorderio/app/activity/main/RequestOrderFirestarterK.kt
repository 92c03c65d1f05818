/*
 * Sends a request through the repository API for a JSONObject response and passes the result to a
 * completion on the UI dispatcher. If the completion throws, the error is logged together with the
 * endpoint, method and response message. For parsing-related exceptions the completion is then
 * called again on the error dispatcher with an empty response carrying the original status, while
 * other exceptions propagate. Each catch rethrows cancellation first.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.getAllowedTypes
import com.dorderio.app.network.responseMessage
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.errorDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

private suspend fun CoroutineScope.requestOrderFirestarterK(
    env: String, endpoint: String, method: MethodType, params: RequestBody,
    doNotAppendCredentials: Boolean, parseErrorResponse: Boolean, ignore403: Boolean, doubleTimeouts: Boolean, grabRedirectUrl: Boolean,
    cookies: (okhttp3.Request.Builder.() -> Unit)?, completion: suspend CoroutineScope.(json: ApiResponse<JSONObject>?) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    // The call suspends until the response returns, and json stays in scope so the catch blocks
    // can still read its message and status.
    val json = Dorderio.repository.api.sendRequest(
        JSONObject::class,
        // Types that are handled natively need no TypeToken
        if (getAllowedTypes().contains(JSONObject::class)) null else object : TypeToken<JSONObject>() {},
        endpoint, params, env, doNotAppendCredentials, method, parseErrorResponse, ignore403, doubleTimeouts, grabRedirectUrl,
        cookies, null, null
    )

    try {
        // Any exception thrown by the completion, including body parsing inside it, lands in the
        // catches below.
        withContext(uiDispatcher) {
            completion(json)
        }
    } catch (exception: CancellationException) {
        // Rethrown first so that cancelling the scope is never treated as a parse failure.
        throw exception
    } catch (exception: Throwable) {
        // Fallback text used when reading responseMessage itself throws; that secondary error is
        // logged on its own and does not replace the original exception.
        var message = "Invalid result"
        try {
            message = json.responseMessage
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            logThrowable(6, error)
        }
        val logMessage = "$endpoint $method: $message"
        exception.logThrowable(logMessage)

        // Only parsing failures are passed on to the completion, anything else is rethrown
        if (exception is ClassCastException || exception is NullPointerException || exception is JsonSyntaxException || exception is JSONException || exception is JSONRuntimeException) try {
            // The completion runs a second time with an empty result that keeps the status, so it
            // must cope with being called twice.
            withContext(errorDispatcher) {
                // The first argument is null and the second is json.status, so a 200 response with
                // an unparseable body reaches the completion again with status 200.
                completion(ApiResponse(null, json.status))
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Throwable) {
            exception.logThrowable(logMessage)
            // If the second completion fails as well, the failure is logged under the same message
            // and propagates to the caller.
            throw exception
        } else throw exception
    }
}
