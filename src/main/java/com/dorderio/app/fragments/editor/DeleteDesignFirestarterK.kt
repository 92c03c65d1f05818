/*
 * Launches a coroutine that sends one request expecting a JSONObject and passes the response to a
 * completion callback on the UI dispatcher. If the callback throws, the error is logged along with
 * a description of the response. Parsing-type errors then get one more callback with a null body,
 * and all other errors are rethrown.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.util.logException
import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.describeResult
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CancellationException

fun CoroutineScope.deleteDesignFirestarterK(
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
    completion: suspend (ApiResponse<JSONObject?>) -> Unit
) = launch {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    val typeToken = if (allowedTypes.contains(JSONObject::class)) null else JsonObjectTypeToken()

    // The callback below runs only after this call has returned its response.
    val resp: ApiResponse<JSONObject?> = Dorderio.repository.api.sendRequest(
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

    // Only errors thrown by the callback are caught here; failures from sendRequest propagate out
    // of the coroutine.
    try {
        withContext(uiDispatcher) {
            completion(resp)
        }

    } catch (e: CancellationException) {
        // Rethrown first so that a cancelled scope is not logged or treated as a callback failure.
        throw e
    } catch (e: Throwable) {
        // This text is kept if describeResult itself throws; that failure is only logged and does
        // not replace the original error.
        var description = "Invalid result"
        try {
            description = describeResult(resp)
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            logThrowable(6, t)
        }
        val message = "$endpoint $method: $description"
        message.logException(e)

        when (e) {
            // Parsing failures get a second call with an empty result
            is ClassCastException, is NullPointerException, is JsonSyntaxException, is JSONException, is JSONRuntimeException ->
                try {
                    withContext(uiDispatcher) {
                        // The original status is kept, so the callback can still react to it even
                        // though the body is missing.
                        completion(ApiResponse(null, resp.status))
                    }
                } catch (retryError: CancellationException) {
                    throw retryError
                } catch (retryError: Throwable) {
                    message.logException(retryError)
                    // A failing retry is logged with the same message and rethrown; there is no
                    // third attempt.
                    throw retryError
                }
            else ->
                throw e
        }
    }
}
