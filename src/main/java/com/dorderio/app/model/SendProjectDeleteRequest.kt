/*
 * Sends a request through the shared versioned-endpoints repository and hands the JSONObject
 * result to the completion on the UI dispatcher. If the completion throws, the error is logged
 * with the response description. Parsing-type failures lead to a second completion call with a
 * value-less result that keeps the original status. Any other failure is rethrown to the caller.
 */
package com.dorderio.app.model

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.getAllowedTypes
import com.dorderio.app.network.resultDescription
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logErrorWithThrowable
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpCookie
import java.util.concurrent.CancellationException

suspend fun Dorderio.Companion.sendProjectDeleteRequest(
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
    completion: suspend (ApiResult<JSONObject>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", color = "#26A69A")

    val repository = Dorderio.sharedVersionedEndpointsRepository
    // A type token is passed only when JSONObject is missing from getAllowedTypes(); otherwise
    // null is passed and the class alone is used.
    val response = repository.api.sendRequest(
        JSONObject::class, if (JSONObject::class in getAllowedTypes()) null else JsonObjectTypeTokenAlt(),
        endpoint, params, env, doNotAppendCredentials, method, parseErrorResponse, ignore403, doubleTimeouts, grabRedirectUrl, cookies, null, null
    )

    // runCatching also catches CancellationException, so each handler rethrows it first to keep
    // coroutine cancellation working.
    runCatching {
        withContext(uiDispatcher) {
            completion(response)
        }
    }.getOrElse { e ->
        if (e is CancellationException) throw e

        // Reading the description can itself throw; it then logs that error and falls back to
        // "Invalid result" so a message is still built.
        val desc = try {
            response.resultDescription
        } catch (ex: Throwable) {
            if (ex is CancellationException) throw ex

            logThrowable(6, ex)
            "Invalid result"
        }

        val message = "$endpoint $method: $desc"
        logErrorWithThrowable(message, e)

        // For example, if the completion throws JSONException, it is called again with
        // ApiResult(null, status) and this function then returns normally.
        if (e is ClassCastException || e is NullPointerException || e is JsonSyntaxException || e is JSONException || e is JSONRuntimeException) {
            // Parsing failures are passed on as an empty result that keeps the response status
            runCatching {
                // This second call also runs on the UI dispatcher.
                withContext(uiDispatcher) {
                    completion(
                        ApiResult(null, response.status)
                    )
                }
            }.onFailure { ex ->
                if (ex is CancellationException) throw ex

                // If the empty-result call also fails, that error is logged under the same message
                // and rethrown.
                logErrorWithThrowable(message, ex)
                throw ex
            }

            return
        }

        // Exception types not listed above are already logged and propagate to the caller.
        throw e
    }
}
