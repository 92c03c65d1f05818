package com.dorderio.app.fragments

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.errorMessageOf
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logException
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/** Sends a request to [endpoint] and passes the response to [completion].
 *
 * @param env The environment from which the endpoint is requested
 * @param endpoint The endpoint of the server request
 * @param method The [MethodType] of the server request
 * @param params The parameters of the server request
 * @param doNotAppendCredentials Whether the request should be sent without credentials
 * @param parseErrorResponse Whether an error response should be parsed
 * @param completion The operation to perform with the response
 */
suspend fun CoroutineScope.scheduleFirestarterK(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    cookies: ((Any?) -> Unit)?,
    completion: suspend (ApiResponse<JSONObject>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    val response =
        Dorderio.repository.api.sendRequest(
            JSONObject::class,
            if (allowedTypes.contains(JSONObject::class)) null else object : TypeToken<JSONObject>() {},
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

    var overridesFail: Throwable? = null

    try {
        // The completion runs once on the IO dispatcher; any failure except cancellation is held
        // so the response can be described and logged before deciding what to rethrow.
        withContext(ioDispatcher) { completion(response) }
    } catch (e: CancellationException) {
        // Cancellation is rethrown untouched so structured concurrency still stops this coroutine
        // instead of treating it as a completion failure.
        throw e
    } catch (t: Throwable) {
        overridesFail = t
    }

    if (overridesFail != null) {
        // Kept as the logged text when describing the response itself throws, so the log line is
        // always produced.
        var result = "Invalid result"
        try {
            result = response.errorMessageOf()
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            logException(6, t)
        }
        val message = "$endpoint $method: $result"
        logThrowable(6, Exception(message, overridesFail))

        // Failures from reading the response get one more run of the completion with an empty
        // result that keeps the status
        if (
            overridesFail is ClassCastException || overridesFail is NullPointerException ||
            overridesFail is JsonSyntaxException || overridesFail is JSONException ||
            overridesFail is JSONRuntimeException
        ) {
            try {
                // The retry runs on the main dispatcher, so the completion can run twice for one
                // response and must tolerate a second call with a null body.
                withContext(mainDispatcher) { completion(ApiResponse(null, response.status)) }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                logThrowable(6, Exception(message, t))
                // A failure on the retry is logged with the same message and propagated to the
                // caller.
                throw t
            }
        } else {
            // Failures outside the parse-related types are not retried and reach the caller after
            // being logged.
            throw overridesFail
        }
    }
}
