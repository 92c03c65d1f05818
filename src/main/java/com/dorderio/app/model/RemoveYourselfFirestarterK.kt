/*
 * Sends one request through the shared versioned-endpoints API and passes the response to a
 * suspend completion on the main dispatcher. run logs the environment, endpoint and method, then
 * calls sendRequest with JSONObject as the result class. It adds a type token only when JSONObject
 * is not in allowedTypes. If the completion throws, a cancellation is rethrown unchanged. Any
 * other error is logged with a description of the result. Parsing-type failures then lead to one
 * more completion call with a null body and the same status, and every other error is rethrown.
 */
package com.dorderio.app.model

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.resultDescription
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.error
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CancellationException

@Suppress("UNCHECKED_CAST")
class RemoveYourselfFirestarterK(
    private val env: String,
    private val endpoint: String,
    private val method: MethodType,
    private val params: RequestBody?,
    private val doNotAppendCredentials: Boolean,
    private val parseErrorResponse: Boolean,
    private val ignore403: Boolean,
    private val doubleTimeouts: Boolean,
    private val grabRedirectUrl: Boolean,
    private val cookies: ((Any?) -> Unit)?,
    private val completion: suspend (ApiResponse<JSONObject?>) -> Unit
) {
    suspend fun run() {
        Analytics.logToConsole("$env$endpoint $method", "#26A69A")

        var result = Dorderio.sharedVersionedEndpointsRepository.api.sendRequest(
            JSONObject::class,
            if (allowedTypes.contains(JSONObject::class)) null else JsonObjectTypeTokenAlt(),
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

        // The try wraps only the completion call, so an exception thrown by sendRequest reaches
        // the caller of run without going through this handling.
        try {
            withContext(mainDispatcher) {
                completion(result as ApiResponse<JSONObject?>)
            }
        } catch (c: CancellationException) {
            // Rethrowing first keeps a cancelled coroutine from being logged as a failed request
            // or passed to the completion again.
            throw c
        } catch (t: Throwable) {
            // Building the description can itself throw, so it falls back to the text "Invalid
            // result" and logs that throwable. A cancellation raised there is still rethrown.
            val resultDescription = try {
                result.resultDescription
            } catch (t: Throwable) {
                (t as? CancellationException)?.let { throw it }

                "Invalid result".also {
                    logThrowable(6, t)
                }
            }

            val message = "$endpoint $method: $resultDescription"
            error(message, t)

            // Parsing failures are delivered to the completion as an empty result
            if (t is ClassCastException ||
                t is NullPointerException ||
                t is JsonSyntaxException ||
                t is JSONException ||
                t is JSONRuntimeException
            )
                // A completion that threw while parsing is called once more with a null result and
                // the same status, on the main dispatcher, so the caller still gets an answer.
                try {
                    withContext(mainDispatcher) {
                        completion(ApiResponse(null, result.status))
                    }
                } catch (c: CancellationException) {
                    throw c
                } catch (t2: Throwable) {
                    // If the retried completion also fails, the second error is logged under the
                    // same message and then propagates to the caller of run.
                    error(message, t2)
                    throw t2
                }
            else
                throw t
        }
    }
}
