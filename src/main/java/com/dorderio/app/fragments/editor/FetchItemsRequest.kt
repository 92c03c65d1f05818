/*
 * Sends a request whose path is the receiver string through the shared repository API, asks for a
 * JSONObject result, and hands that result to the completion callback on the main dispatcher. If
 * the callback throws a cast, null or JSON parsing error, the failure is logged. The callback is
 * then called a second time with a null result and the same status. Other errors and coroutine
 * cancellation are rethrown.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.ApiTypes
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.errorMessage
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

suspend fun String.fetchItemsRequest(
    env: String,
    method: MethodType,
    params: RequestBody,
    doNotAppendCredentials: Boolean = false,
    parseErrorResponse: Boolean = false,
    ignore403: Boolean = false,
    doubleTimeouts: Boolean = false,
    grabRedirectUrl: Boolean = false,
    cookies: (okhttp3.Request.Builder.() -> Unit)? = null,
    completion: suspend (ApiResult<JSONObject>) -> Unit
) {
    Analytics.logToConsole("$env$this $method", "#26A69A")

    val response = Dorderio.repository.api.sendRequest(
        JSONObject::class,
        // A type token is only needed when the type is not handled directly
        if (ApiTypes.allowedTypes.contains(JSONObject::class)) null else object : TypeToken<JSONObject>() {},
        this,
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

    try {
        withContext(mainDispatcher) { completion(response) }
    } catch (e: Throwable) {
        // Cancellation is rethrown first so that it keeps propagating instead of being logged as a
        // callback failure.
        if (e is CancellationException)
            throw e
        // Building the message calls response.errorMessage(), which can throw too. In that case
        // its error is logged and a fixed "Invalid result" message is used instead.
        val errorMsg = try {
            "$this $method: ${response.errorMessage()}"
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e
            else {
                // 6 is the error log priority
                logThrowable(6, e)
                "$this $method: Invalid result"
            }
        }
        logThrowable(6, RuntimeException(errorMsg, e))

        // Only these exception types lead to the second callback call; any other exception leaves
        // this function after being logged.
        when (e) {
            is ClassCastException, is NullPointerException, is JsonSyntaxException, is JSONException, is JSONRuntimeException -> {
                // Report the failure to the callback without a parsed result
                try {
                    // The retry also runs on the main dispatcher.
                    withContext(mainDispatcher) {
                        // The callback gets the original response status with no parsed result.
                        completion(ApiResult(null, response.status))
                    }
                } catch (e2: Throwable) {
                    if (e2 is CancellationException)
                        throw e2
                    logThrowable(6, RuntimeException(errorMsg, e2))
                    // A failure in the second call is logged with the first message and rethrown
                    // to the caller.
                    throw e2
                }
            }
            else -> throw e
        }
    }
}
