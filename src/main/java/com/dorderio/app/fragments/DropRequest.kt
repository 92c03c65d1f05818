/*
 * Logs the call to the console, sends a request through the repository API for a JSONObject
 * result, then hands the response to the completion on the main dispatcher. A TypeToken goes along
 * only when JSONObject is not in allowedTypes. Only the completion step is guarded: if it throws,
 * the endpoint, method and a description of the result are logged. A parse-type failure leads to
 * one more completion call without a payload, and any other failure is rethrown. Cancellation
 * always propagates untouched.
 */
package com.dorderio.app.fragments

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.describeResult
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.error
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

/**
 * Sends the request and runs the completion on the main dispatcher. If the completion throws a
 * parse-type error, it is run again once on the main dispatcher with a null payload.
 */
private suspend fun ProjectFolders.dropRequest(env: String, endpoint: String, method: MethodType, params: RequestBody, doNotAppendCredentials: Boolean, parseErrorResponse: Boolean, ignore403: Boolean, doubleTimeouts: Boolean, grabRedirectUrl: Boolean, cookies: (okhttp3.Request.Builder.() -> Unit)?, completion: suspend (ApiResponse<JSONObject>) -> Unit) {
    //<editor-fold desc="Starting a log in console">
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")
    //</editor-fold>

    val result: ApiResponse<JSONObject> = Dorderio.repository.api.sendRequest(
        JSONObject::class,
        if (JSONObject::class in allowedTypes) null else object : TypeToken<JSONObject>() {},
        endpoint, params, env, doNotAppendCredentials, method, parseErrorResponse, ignore403,
        doubleTimeouts, grabRedirectUrl, cookies, null, null
    )

    // A failure inside sendRequest is not caught here and reaches the caller without this logging.
    try {
        withContext(mainDispatcher) {
            completion(result)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown first so that it is never logged as a completion failure or
        // retried.
        throw e
    } catch (t: Throwable) {
        // This fallback text keeps the log message buildable if describeResult itself throws.
        var resultText = "Invalid result"
        try {
            resultText = describeResult(result)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logThrowable(6, e)
        }
        val message = "$endpoint $method: $resultText"

        error(message, t)

        // Only these five types lead to the second call; for example, an IllegalStateException
        // from the completion is logged and then rethrown.
        when (t) {
            is ClassCastException,
            is NullPointerException,
            is JsonSyntaxException,
            is JSONException,
            is JSONRuntimeException -> try {
                // Parsing failures are reported to the completion without a payload
                withContext(mainDispatcher) {
                    // The status is kept so the completion can still branch on it after the
                    // payload is dropped.
                    completion(ApiResponse(null, result.status))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // If the payload-free call also fails, it is logged with the same message and
                // rethrown, so there is no third attempt.
                error(message, e)
                throw e
            }
            else -> throw t
        }
    }
}
