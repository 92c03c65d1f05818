package com.dorderio.app.fragments.library

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.classesWithoutTypeToken
import com.dorderio.app.network.describeResult
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.RequestBody as a0_2
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends one request and hands the JSON response to completion on the UI dispatcher; a parse-type
 * failure in completion is retried once with an empty body.
 */
suspend fun CoroutineScope.requestFirestarter(
    env: String,
    endpoint: String,
    method: MethodType,
    params: a0_2?,
    doNotAppendCredentials: Boolean = false,
    parseErrorResponse: Boolean = true,
    ignore403: Boolean = false,
    doubleTimeouts: Boolean = false,
    grabRedirectUrl: Boolean = false,
    cookies: ((Any?) -> Unit)? = null,
    completion: suspend (ApiResponse<JSONObject>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    val api = Dorderio.repository.api
    // Classes in this set are parsed without a TypeToken
    val typeToken = if (JSONObject::class in classesWithoutTypeToken()) null else object : TypeToken<JSONObject>() {}

    val r = api.request(
        JSONObject::class,
        typeToken,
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

    // Cancellation is rethrown rather than captured, so a cancelled scope never reaches the retry
    // below.
    val error: Throwable? = try {
        withContext(uiDispatcher) {
            completion(r)
        }
        null
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        t
    }
    if (error == null) return

    var details = "Invalid result"
    // A failure while describing the result must not hide the original error, so it is only
    // logged.
    try {
        details = describeResult(r)
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        logThrowable(6, t)
    }
    val message = "$endpoint $method: $details"
    logThrowable(6, Exception(message, error))

    // Only errors that come from reading a malformed or missing body are recovered; any other
    // failure is rethrown unchanged.
    if (error !is ClassCastException && error !is NullPointerException && error !is JsonSyntaxException &&
        error !is JSONException && error !is JSONRuntimeException
    ) {
        throw error
    }

    // A result that could not be handled is passed on again without its body
    try {
        withContext(mainDispatcher) {
            // The second call keeps the status but has a null body, so completion sees a failed
            // response instead of bad data.
            completion(ApiResponse(null, r.status))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        logThrowable(6, Exception(message, t))
        throw t
    }
}
