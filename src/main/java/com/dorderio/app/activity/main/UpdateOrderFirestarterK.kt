/*
 * Sends one API request for a JSONObject and hands the result to completion on the main
 * dispatcher. If completion throws a cast, null-pointer, Gson or JSON error, the failure is logged
 * with endpoint, method and error message, then completion runs again on the error dispatcher with
 * an empty result keeping the status. Other failures are logged and rethrown; cancellation is
 * rethrown unlogged.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.logException
import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.errorMessage
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.errorDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CancellationException

suspend fun updateOrderFirestarterK(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody?,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    cookies: (okhttp3.Request.Builder.() -> Unit)?,
    completion: suspend (ApiResult<JSONObject>) -> Unit
) {
    Analytics.logApiCall("$env$endpoint $method", "#26A69A")
    val result = Dorderio.repository.api.sendRequest(
        JSONObject::class,
        if (JSONObject::class in allowedTypes) null else JsonObjectTypeToken(),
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
    // Holds the completion's failure, or null when it succeeded, in which case the elvis below
    // returns early.
    val error = try {
        withContext(mainDispatcher) { completion(result) }
        null
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        t
    } ?: return

    // This fallback stays if errorMessage itself throws; that failure is logged at level 6 and
    // does not stop the recovery.
    var message: Any? = "Invalid result"
    try {
        message = errorMessage(result)
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        logThrowable(6, t)
    }
    val description = "$endpoint $method: $message"
    description.logException(error)

    // Only parsing failures are recovered from; anything else is rethrown
    if (error !is ClassCastException && error !is NullPointerException && error !is JsonSyntaxException
        && error !is JSONException && error !is JSONRuntimeException
    ) throw error

    // Completion runs a second time with an empty result that keeps the status; it must cope with
    // being called twice.
    try {
        // A failure in this second call is logged with the same description and then rethrown.
        withContext(errorDispatcher) { completion(ApiResult(null, result.status)) }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        description.logException(t)
        throw t
    }
}
