/*
 * Sends one request through the shared repository API, expecting a JSONObject body, and passes the
 * result to a completion callback on the main thread. The whole path runs in a coroutine launched
 * on the receiver scope. If the callback throws one of the listed parse-related exceptions, it is
 * called a second time with a bodiless response that keeps the original status.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.errorMessage
import com.dorderio.app.network.getAllowedTypes
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logError
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.mainImmediateDispatcher
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Logs the request, sends it expecting a [JSONObject] and hands the response to [completion] on the main thread.
 * If [completion] fails with a parsing error, it is called again with an empty response carrying the same status.
 */
private inline fun CoroutineScope.firestarterKInlined(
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
    crossinline completion: (suspend (ApiResponse<JSONObject>) -> Unit)
) {
    launch {
        // Logs the environment, endpoint and method to the console before the request is sent.
        Analytics.logToConsole("$env$endpoint $method", "#26A69A")

        // The type-token argument is null when getAllowedTypes() already contains
        // JSONObject::class, and a JsonObjectTypeToken otherwise.
        val result: ApiResponse<JSONObject> =
            Dorderio.repository.api.sendRequest(
                JSONObject::class,
                if (JSONObject::class in getAllowedTypes()) null else JsonObjectTypeToken(),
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

        try {
            // An exception thrown inside completion leaves withContext and reaches the catch
            // below.
            withContext(mainDispatcher) {
                completion(result)
            }
        } catch (t: Throwable) {
            // Cancellation is rethrown at once so that cancelling the coroutine is not handled as
            // a callback failure.
            if (t is CancellationException) throw t

            // Reading the error message can itself throw, so "Invalid result" is used as the
            // fallback text.
            val errorMessage = try {
                result.errorMessage()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                logThrowable(6, e)
                "Invalid result"
            }

            val message = "$endpoint $method: $errorMessage"
            logError(message, t)

            // For example, a NullPointerException from a missing field leads to
            // completion(ApiResponse(null, result.status)); an IllegalStateException is rethrown
            // unchanged.
            when (t) {
                is ClassCastException, is NullPointerException, is JsonSyntaxException, is JSONException, is JSONRuntimeException ->
                    try {
                        withContext(mainImmediateDispatcher) {
                            completion(ApiResponse(null, result.status))
                        }
                    } catch (e: Throwable) {
                        // If the second call also fails, the error is logged and rethrown, so
                        // completion runs at most twice.
                        if (e is CancellationException) throw e
                        logError(message, e)
                        throw e
                    }
                else ->
                    throw t
            }
        }
    }
}
