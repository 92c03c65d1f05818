/*
 * Sends a request through the shared versioned-endpoints API, suspends until the JSONObject
 * response arrives, then passes that response to the caller's completion on the main dispatcher.
 * If completion throws, the failure is logged together with the response's error message.
 * Parsing-type failures get one retry of completion with the same response, and every other
 * failure is rethrown. Each catch rethrows CancellationException before anything else, so
 * cancellation is never swallowed.
 */
package com.dorderio.app.model

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.errorMessage
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logErrorWithThrowable
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.app.utilities.Analytics
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CancellationException

suspend fun CoroutineScope.removeYourselfRequest(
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
    completion: suspend CoroutineScope.(ApiResponse<JSONObject>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    // Only completion is wrapped in withContext(mainDispatcher). The request itself is sent from
    // the caller's context.
    val response = Dorderio.sharedVersionedEndpointsRepository.api.sendRequest<JSONObject>(
        JSONObject::class,
        null, // JSONObject is parsed without a type token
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

    try {
        withContext(mainDispatcher) { completion(response) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // The error message is read only to build the log line. If reading it throws, "Invalid
        // result" takes its place so the original failure is still logged.
        val errorMessage = try {
            response.errorMessage
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e

            logThrowable(6, e)

            "Invalid result"
        }

        // The same message is used for the first log and for the retry's log, so both entries
        // carry the endpoint, the method and the error message.
        val message = "$endpoint $method: $errorMessage"
        message.logErrorWithThrowable(
            throwable = e
        )

        // Class casts, null pointers, Gson syntax errors, org.json errors and JSONRuntimeException
        // are treated as parsing problems. Any other exception type skips the retry and is
        // rethrown after being logged once.
        when (e) {
            is ClassCastException,
            is NullPointerException,
            is JsonSyntaxException,
            is JSONException,
            is JSONRuntimeException -> {
                // Parsing problems get one more attempt at delivering the response
                try {
                    // The second attempt also runs on the main dispatcher with the same response;
                    // if it fails too, that error is logged and propagated.
                    withContext(mainDispatcher) { completion(response) }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    message.logErrorWithThrowable(
                        throwable = error
                    )
                    throw error
                }
            }

            else -> throw e
        }
    }
}
