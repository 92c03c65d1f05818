/*
 * Sends one request through the shared versioned API, returns the parsed JSON result to a
 * completion on the main dispatcher, and recovers from parsing failures that the completion
 * throws. A parsing failure calls the completion a second time, on the error dispatcher, with a
 * result that keeps the status but has no body. Any other throwable is logged and rethrown.
 * Cancellation always propagates unchanged.
 */
package com.dorderio.app.network

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.errorDispatcher
import com.dorderio.core.util.logError
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

internal suspend fun submitPdfImportRequest(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    cookies: (okhttp3.Request.Builder.() -> Unit)?,
    completion: suspend (ApiResult<JSONObject>) -> Unit?
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")
    val result = Dorderio.sharedVersionedEndpointsRepository.api.run {
        // Types in this set are parsed without a TypeToken
        sendRequest(
            JSONObject::class, if (JSONObject::class in ApiTypes.typesWithoutTypeToken) null else JsonObjectTypeToken(), endpoint, params, env, doNotAppendCredentials, method,
            parseErrorResponse, ignore403, doubleTimeouts, grabRedirectUrl,
            cookies, null, null
        )
    }

    try {
        withContext(mainDispatcher) {
            completion(result)
        }
    } catch (e: CancellationException) {
        // Rethrowing before the general catch keeps coroutine cancellation from being logged or
        // turned into a body-less result.
        throw e
    } catch (t: Throwable) {
        // describeResult can itself throw, so a fixed "Invalid result" text is used as a fallback.
        val description = try {
            "$endpoint $method: ${describeResult(result)}"
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logThrowable(6, t)
            "$endpoint $method: Invalid result"
        }

        logError(description, t)

        // Parsing failures are reported to the completion as a result without a body
        if (t is ClassCastException || t is NullPointerException || t is JsonSyntaxException || t is JSONException || t is JSONRuntimeException) {
            try {
                // The completion must cope with a null body, since it may run twice for one
                // request: first with the parsed result, then with only the status.
                withContext(errorDispatcher) {
                    completion(ApiResult(result = null, status = result.status))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t2: Throwable) {
                logError(description, t2)
                // A failure in the second call is logged under the same description and then
                // propagated.
                throw t2
            }
        } else {
            throw t
        }
    }
}
