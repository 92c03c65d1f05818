/*
 * Sends a request through the shared versioned endpoints repository and passes the JSONObject
 * result to a callback run on the IO dispatcher. Cancellation is always rethrown untouched. Any
 * other failure inside the callback is logged with the endpoint, method and the result's error
 * message. Parsing-type exceptions then cause the callback to be called again, on the main
 * dispatcher, with null data and the original status; every other exception propagates.
 */
package com.dorderio.app.fragments

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.errorMessage
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logException
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CancellationException

suspend fun CoroutineScope.scheduleDeleteRequest(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    cookies: (okhttp3.Request.Builder.() -> Unit)?,
    onCompleted: suspend ApiResult<JSONObject>.() -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")
    // A type token is built only when JSONObject is not in allowedTypes; otherwise null is passed.
    val result = Dorderio.sharedVersionedEndpointsRepository.api.sendRequest(
        JSONObject::class, if (JSONObject::class in allowedTypes) null else JsonObjectTypeToken(),
        endpoint, params, env, doNotAppendCredentials, method, parseErrorResponse, ignore403, doubleTimeouts, grabRedirectUrl, cookies,
        null, null
    )

    try {
        withContext(ioDispatcher) { result.onCompleted() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Fallback text kept if reading errorMessage itself throws.
        var msg: String? = "Invalid result"
        try {
            msg = result.errorMessage
        } catch (t: Throwable) {
            // Cancellation while reading the error message still aborts; other errors are only
            // logged.
            if (t is CancellationException) throw t
            logException(6, t)
        }
        val message = "$endpoint $method: $msg"
        e.logThrowable(message)

        // Only parsing failures are reported to the caller as an empty result
        if (e !is ClassCastException && e !is NullPointerException && e !is JsonSyntaxException
            && e !is JSONException && e !is JSONRuntimeException
        ) {
            throw e
        }

        try {
            // The callback may already have partly run on ioDispatcher, so it has to cope with
            // this second call carrying null data and the same status.
            withContext(mainDispatcher) { ApiResult<JSONObject>(null, result.status).onCompleted() }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            t.logThrowable(message)
            throw t
        }
    }
}
