/*
 * Sends a request through the shared repository and runs the completion with its result on the IO
 * dispatcher. Cancellation is always rethrown. Any other failure in the completion is logged with
 * the endpoint, method and the result's error message. Parsing and null-access failures are then
 * recovered by calling the completion a second time on the main dispatcher, while every other
 * failure propagates to the caller.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.util.logException
import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.errorMessage
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

suspend fun fetchElementsInlined(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody? = null,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean = false,
    ignore403: Boolean = false,
    doubleTimeouts: Boolean = false,
    grabRedirectUrl: Boolean = false,
    cookies: (okhttp3.Request.Builder.() -> Unit)? = null,
    completion: suspend ApiResult<JSONObject>.() -> Unit
) {
    // Logs the full request target, the environment prefix joined to the endpoint, before the call
    // is made.
    Analytics.logToConsole("$env$endpoint $method", color = "#26A69A")

    Dorderio.repository.sendRequest<JSONObject>(
        endpoint = endpoint,
        params = params,
        env = env,
        doNotAppendCredentials = doNotAppendCredentials,
        method = method,
        parseErrorResponse = parseErrorResponse,
        ignore403 = ignore403,
        doubleTimeouts = doubleTimeouts,
        grabRedirectUrl = grabRedirectUrl,
        cookies = cookies
    ).let { result ->
        try {
            withContext(ioDispatcher) {
                completion(result)
            }
        } catch (e: CancellationException) {
            // Rethrown first, so coroutine cancellation is never logged or recovered as a
            // completion failure.
            throw e
        } catch (e: Throwable) {
            // If the error message itself cannot be built, a fixed text is used, so the original
            // failure is still reported.
            val resultMessage = try {
                result.errorMessage()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logThrowable(6, e)
                "Invalid result"
            }

            val message = "$endpoint $method: $resultMessage"
            message.logException(e)

            // Any exception outside these five types is rethrown here, after it has been logged.
            if (e !is ClassCastException && e !is NullPointerException && e !is JsonSyntaxException && e !is JSONException && e !is JSONRuntimeException)
                throw e

            // Parsing failures are answered with an empty result that only carries the status
            try {
                withContext(mainDispatcher) {
                    reportEmptyResult(completion, result)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                message.logException(e)
                // A failure in the fallback completion is logged with the same message and
                // rethrown.
                throw e
            }
        }
    }
}
