/*
 * Sends a request through the shared repository API, expecting a List in the response, and then
 * runs the caller's completion on the main dispatcher. When completion fails, the failure is
 * logged together with the response's error message. Cast, null and JSON parsing failures run
 * completion a second time on the UI dispatcher, and any other failure propagates. Cancellation is
 * rethrown unchanged in every catch block.
 */
package com.dorderio.app.fragments

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.directlyParsedTypes
import com.dorderio.app.network.errorMessageOf
import com.google.gson.reflect.TypeToken
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.error
import com.dorderio.core.util.logException
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.withContext

import okhttp3.RequestBody

import org.json.JSONException

/**
 * Requests a list from [endpoint] and hands the response to [completion].
 *
 * Errors thrown by [completion] are logged together with the response message; parsing errors
 * pass the response to [completion] once more, any other error is rethrown.
 */
suspend fun folderListFirestarterRequest(env: String, endpoint: String, method: MethodType, params: RequestBody? = null,
    doNotAppendCredentials: Boolean = false, parseErrorResponse: Boolean = false, ignore403: Boolean = false,
    doubleTimeouts: Boolean = false, grabRedirectUrl: Boolean = false, cookies: Function1<*, *>? = null,
    completion: suspend (ApiResponse<*>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")
    // The response is requested as List. A type token is passed only when List is not in
    // directlyParsedTypes, otherwise null is passed. The cookies lambda is cast unchecked to a
    // request-builder extension, which is why the warning is suppressed.
    @Suppress("UNCHECKED_CAST")
    val response = Dorderio.repository.api.sendRequest(List::class,
        if (directlyParsedTypes().contains(List::class)) null else RefreshFolderListToken() as TypeToken<List<*>>,
        endpoint, params, env, doNotAppendCredentials, method, parseErrorResponse, ignore403, doubleTimeouts, grabRedirectUrl,
        cookies as (okhttp3.Request.Builder.() -> Unit)?,
        null, null)

    try {
        withContext(mainDispatcher()) { completion(response) }
    } catch (e: Throwable) {
        // Cancellation is rethrown first, so that cancelling the coroutine is neither logged nor
        // retried as a failure of completion.
        if (e is CancellationException)
            throw e

        // The log message is prefixed with the endpoint and method. If reading the response's
        // error message also throws, that error is logged and "Invalid result" is used instead.
        val m = "$endpoint $method: " + runCatching { response.errorMessageOf() }.getOrElse {
            if (it is CancellationException)
                throw it

            logException(6, it)
            "Invalid result"
        }
        error(m, e)

        // If the second completion call with the same response fails as well, that failure is
        // logged and rethrown.
        if (e is ClassCastException || e is NullPointerException || e is JsonSyntaxException || e is JSONException || e is JSONRuntimeException)
            try {
                withContext(uiDispatcher) { completion(response) }
            } catch (t: Throwable) {
                if (t is CancellationException)
                    throw t

                error(m, t)
                throw t
            }
        else
            throw e
    }
}
