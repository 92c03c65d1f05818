/*
 * Sends one request through the repository API, expecting a JSONObject body, and passes the
 * response to a caller-supplied completion on the completion dispatcher. If that completion
 * throws, the failure is logged with the endpoint, method and the response's error message. For
 * cast, null or JSON parsing errors the completion is called again on the error dispatcher, with
 * no body and the original status. Any other error, and every cancellation, is rethrown.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.logException
import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.errorMessage
import com.dorderio.app.network.getAllowedTypes
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.completionDispatcher
import com.dorderio.core.util.errorDispatcher
import com.dorderio.core.util.logThrowable
import com.google.gson.JsonSyntaxException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

suspend fun sendFirestarterKRequest(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody,
    doNotAppendCredentials: Boolean = false,
    parseErrorResponse: Boolean = true,
    ignore403: Boolean = true,
    doubleTimeouts: Boolean = false,
    grabRedirectUrl: Boolean = false,
    cookies: (okhttp3.Request.Builder.() -> Unit)? = null,
    completion: suspend (ApiResponse<JSONObject>) -> Unit,
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")
    val api = Dorderio.repository.api

    // Types the API can parse on its own need no type token
    val typeToken = if (getAllowedTypes().contains(JSONObject::class)) null else JsonObjectTypeToken()

    // Arguments are positional, so their order must match sendRequest's parameter list exactly.
    val result = api.sendRequest(JSONObject::class, typeToken, endpoint, params, env,
        doNotAppendCredentials, method, parseErrorResponse, ignore403, doubleTimeouts, grabRedirectUrl, cookies,
        null, null)

    try {
        withContext(completionDispatcher) {
            completion(result)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown first so a cancelled coroutine never reaches the logging or the
        // fallback call.
        throw e
    } catch (e: Throwable) {
        // If reading the error message fails as well, "Invalid result" is used so the log line can
        // still be built.
        val errorMessage = try {
            result.errorMessage()
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e

            e.logThrowable()
            "Invalid result"
        }

        "$endpoint $method: $errorMessage".also { logMessage ->
            logMessage.logException(e)
            when (e) {
                is ClassCastException,
                is NullPointerException,
                is JsonSyntaxException,
                is JSONException,
                is JSONRuntimeException -> {
                    try {
                        // The completion may therefore run twice: first with the full result, then
                        // with a null body and the same status.
                        withContext(errorDispatcher) { completion(ApiResponse(null, result.status)) }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        logMessage.logException(e)
                        // A failure in the fallback call is logged and then passed on to the
                        // caller.
                        throw e
                    }
                }
                else -> throw e
            }
        }
    }
}
