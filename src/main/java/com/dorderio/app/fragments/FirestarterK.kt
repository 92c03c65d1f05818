/*
 * Sends a request through the repository API, parsed as a JSONObject, then passes the result to
 * the completion callback on the main dispatcher. Cancellation is always rethrown. If the callback
 * throws anything else, the failure is reported as a non-fatal with the endpoint, method and error
 * message. Parsing-type exceptions then trigger a second completion call with an empty result.
 * Every other exception is rethrown.
 */
package com.dorderio.app.fragments

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.errorMessage
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logException
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

suspend inline fun <reified C: CoroutineScope> C.firestarterK(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody? = null,
    doNotAppendCredentials: Boolean = false,
    parseErrorResponse: Boolean = false,
    ignore403: Boolean = false,
    doubleTimeouts: Boolean = false,
    grabRedirectUrl: Boolean = false,
    noinline cookies: (okhttp3.Request.Builder.() -> Unit)? = null,
    noinline completion: suspend (ApiResult<JSONObject>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    val api = Dorderio.repository.api
    // Types the API can parse directly need no Gson type token
    val typeToken = if (JSONObject::class in allowedTypes) null else JsonObjectTypeToken()
    // The request runs in the caller's context, before any dispatcher switch, so only the callback
    // moves threads.
    val result = api.sendRequest(
        JSONObject::class, typeToken, endpoint, params, env,
        doNotAppendCredentials, method, parseErrorResponse, ignore403,
        doubleTimeouts, grabRedirectUrl, cookies, null, null
    )

    try {
        withContext(mainDispatcher) {
            completion(result)
        }
    } catch (e: Throwable) {
        // Rethrowing keeps coroutine cancellation from being reported or retried as an ordinary
        // callback failure.
        if (e is CancellationException)
            throw e
        // Reading errorMessage can itself throw on a malformed result, so it falls back to a fixed
        // text after logging.
        val errorMessage = try {
            result.errorMessage
        } catch (e: Throwable) {
            if (e is CancellationException) {
                throw e
            } else {
                logException(6, e)
                "Invalid result"
            }
        }
        val message = "$endpoint $method: $errorMessage"
        Analytics.reportNonFatal(Exception(message, e))
        // For example, if completion throws a JSONException, it is invoked again with
        // ApiResult(null, result.status), so callbacks must tolerate running twice.
        if (e is ClassCastException || e is NullPointerException || e is JsonSyntaxException || e is JSONException || e is JSONRuntimeException) {
            // Parsing failures still complete, with an empty result carrying the status
            try {
                withContext(uiDispatcher) {
                    completion(ApiResult(null, result.status))
                }
            } catch (t: Throwable) {
                if (t is CancellationException)
                    throw t
                // A failure in this second completion is reported and then propagated to the
                // caller.
                Analytics.reportNonFatal(Exception(message, t))
                throw t
            }
        } else
            throw e
    }
}
