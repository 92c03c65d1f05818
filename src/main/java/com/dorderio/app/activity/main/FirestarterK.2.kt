/*
 * Logs and sends one request through the shared versioned endpoints API, parsing the body as a
 * JSONObject, then passes the ApiResponse to a suspend callback on the IO dispatcher. If that
 * callback throws, the response is described and logged with the error. Parsing-type errors
 * trigger a second callback on the main dispatcher with no data but the original status. Other
 * errors are rethrown, and cancellation always passes through.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.describeResponse
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logException
import com.dorderio.core.util.logWithPriority
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException

suspend fun firestarterK(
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
    completion: suspend (ApiResponse<JSONObject>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    val response = Dorderio.sharedVersionedEndpointsRepository.api.sendRequest<JSONObject>(
        type = JSONObject::class,
        typeToken = if (JSONObject::class in allowedTypes) null else JsonObjectTypeToken(),
        endpoint = endpoint,
        params = params,
        env = env,
        doNotAppendCredentials = doNotAppendCredentials,
        method = method,
        parseErrorResponse = parseErrorResponse,
        ignore403 = ignore403,
        doubleTimeouts = doubleTimeouts,
        grabRedirectUrl = grabRedirectUrl,
        cookies = cookies,
        null,
        null
    )

    try {
        // Any exception thrown by the callback itself, not only by parsing, ends up in the catch
        // below.
        withContext(ioDispatcher) {
            completion(response)
        }
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation from being reported as a request failure.
        throw e
    } catch (t: Throwable) {
        val results = try {
            // This is used only for the log text; if describing fails, "Invalid result" is used so
            // the original error is still logged.
            describeResponse(response)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logWithPriority(6, t)

            "Invalid result"
        }

        val msg = "$endpoint $method: $results"

        msg.logException(t)

        when (t) {
            // Parsing failures are reported to the callback as an empty result
            is ClassCastException, is NullPointerException, is JsonSyntaxException, is JSONException, is JSONRuntimeException -> {
                try {
                    withContext(mainDispatcher) {
                        // This is a second call to the same callback, so callbacks must cope with
                        // being run twice.
                        completion(ApiResponse(null, response.status))
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    msg.logException(e)
                    // A failure in this second call is logged under the same message and then
                    // propagates.
                    throw e
                }
            }
            else -> throw t
        }
    }
}
