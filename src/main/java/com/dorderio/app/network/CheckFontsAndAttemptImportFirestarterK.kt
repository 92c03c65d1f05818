/*
 * Launches a coroutine that sends one request through the repository's api, expecting a
 * JSONObject, and hands the response to the completion on the main dispatcher. If the completion
 * throws a class cast, null pointer, JSON syntax or JSON error, it is called a second time with a
 * response that has no body but keeps the status. Cancellation is rethrown untouched. Any other
 * failure is logged with the endpoint, the method and a message built from the result, and then
 * rethrown.
 */
package com.dorderio.app.network

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.error
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

inline fun CoroutineScope.checkFontsAndAttemptImport(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody? = null,
    doNotAppendCredentials: Boolean = false,
    parseErrorResponse: Boolean,
    ignore403: Boolean = parseErrorResponse,
    doubleTimeouts: Boolean = false,
    grabRedirectUrl: Boolean = false,
    noinline cookies: Request.Builder.() -> Unit = { },
    crossinline completion: suspend (ApiResponse<JSONObject>) -> Unit
) {
    launch {
        Analytics.logToConsole("$env$endpoint $method", "#26A69A")
        // A type token is passed only when JSONObject is not in allowedTypes; otherwise null goes
        // in its place. The request finishes before the try block, so a failing request is never
        // retried here.
        val result = Dorderio.repository.api.sendRequest(JSONObject::class, if (JSONObject::class in allowedTypes) null else CheckFontsAndAttemptImportJsonObjectType(),
            endpoint, params, env, doNotAppendCredentials,
            method, parseErrorResponse, ignore403, doubleTimeouts, grabRedirectUrl, cookies, null, null)
        try {
            withContext(mainDispatcher) {
                completion(result)
            }
        } catch (e: CancellationException) {
            // Cancellation must pass through, so that a cancelled scope is not logged as an error
            // or answered with a second completion call.
            throw e
        } catch (e: Throwable) {
            var res = "Invalid result"

            try {
                // Building the message from the result can fail too; in that case "Invalid result"
                // stays as the logged text.
                res = resultMessage(result)
            } catch (e2: Throwable) {
                // Cancellation while building the message is rethrown. Any other failure is only
                // logged, and handling goes on with the original error.
                if (e2 is CancellationException)
                throw e2
                logThrowable(6, e2)
            }

            error("$endpoint $method: $res", e)

            when (e) {
                is ClassCastException,
                is NullPointerException,
                is JsonSyntaxException,
                is JSONException,
                is JSONRuntimeException -> {
                    // Parsing failures are reported to the completion as a response without a body
                    try {
                        // This retry runs on the main dispatcher, like the first call.
                        withContext(mainDispatcher) {
                            // The status of the first response is kept, so the completion can
                            // still tell an HTTP failure from a parse failure.
                            completion(ApiResponse(null, result.status))
                        }
                    } catch (e3: CancellationException) {
                        throw e3
                    } catch (e3: Throwable) {
                        error("$endpoint $method: $res", e3)
                        // If the second completion call also fails, that failure is logged under
                        // the same message and propagated, so the original error is not rethrown.
                        throw e3
                    }
                }
                else -> throw e
            }
        }
    }
}
