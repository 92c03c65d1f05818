/*
 * Sends one request through the shared repository's API and passes the JSONObject result to the
 * completion on the main dispatcher. If the completion returns normally, the function ends. If the
 * completion throws, the endpoint, method and a message built from the result are logged.
 * Parse-type failures then get a second completion call with an empty result. Any other failure is
 * rethrown, and cancellation is passed on unchanged.
 */
package com.dorderio.app.fragments

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.resultMessage
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

suspend fun Schedule.postNowFirestarterK(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody?,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    cookies: ((Any?) -> Unit)?,
    completion: suspend (ApiResult<JSONObject>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    val result = Dorderio.sharedRepository.api.sendRequest(
        JSONObject::class,
        if (allowedTypes.contains(JSONObject::class)) null else object : TypeToken<JSONObject>() {},
        endpoint, params, env, doNotAppendCredentials, method, parseErrorResponse, ignore403, doubleTimeouts,
        grabRedirectUrl, cookies, null, null
    )

    // Holds null when the completion succeeded, and the elvis then returns early; otherwise it
    // holds whatever the completion threw.
    val error = try {
        withContext(mainDispatcher) {
            completion(result)
        }
        null
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not mistaken for a completion failure by the
        // Throwable catch below.
        throw e
    } catch (t: Throwable) {
        t
    } ?: return

    // This text is kept if resultMessage throws; that failure is only logged and never replaces
    // the completion's error.
    var message = "Invalid result"
    try {
        message = resultMessage(result)
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        logThrowable(6, t)
    }
    val errorMessage = "$endpoint $method: $message"
    // The completion's throwable is attached as the cause, so the log carries both the request
    // context and the original stack.
    logThrowable(6, Exception(errorMessage, error))

    // Only result parsing failures are handled here, everything else is rethrown
    if (error !is ClassCastException && error !is NullPointerException && error !is JsonSyntaxException &&
        error !is JSONException && error !is JSONRuntimeException
    ) {
        throw error
    }

    // After a parse failure, the completion gets an empty result that keeps the status. A failure
    // on this second call is logged and rethrown.
    try {
        withContext(mainDispatcher) {
            completion(ApiResult(null, result.status))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        logThrowable(6, Exception(errorMessage, t))
        throw t
    }
}
