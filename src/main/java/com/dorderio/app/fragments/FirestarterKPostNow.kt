/*
 * Sends one request through the repository API, then runs the suspend completion on the resulting
 * JSON response on `dispatcher`. If that completion throws a parsing-type error, it runs a second
 * time on `fallbackDispatcher` with a response that has no value but keeps the original status.
 * Any other error is logged and rethrown. Each catch rethrows `CancellationException` first, so
 * the coroutine can still be cancelled.
 */
package com.dorderio.app.fragments

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.errorMessage
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.dispatcher
import com.dorderio.core.util.fallbackDispatcher
import com.dorderio.core.util.logThrowable
import com.google.gson.JsonSyntaxException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import com.dorderio.core.util.logError
import okhttp3.Cookie
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

suspend fun CoroutineScope.firestarterKPostNow(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    cookies: (MutableList<Cookie>.() -> Unit)?,
    completion: suspend ApiResponse<JSONObject>.() -> Unit
) {
    // The console line joins env directly to endpoint, then appends the method.
    Analytics.logToConsole("$env$endpoint $method", color = "#26A69A")

    val result = Dorderio.repository.api.sendRequest<JSONObject>(
        JSONObject::class,
        // Types listed in allowedTypes are passed without a type token
        if (allowedTypes.contains(JSONObject::class)) null else JsonObjectTypeToken(),
        endpoint,
        params,
        env,
        doNotAppendCredentials,
        method,
        parseErrorResponse,
        ignore403,
        doubleTimeouts,
        grabRedirectUrl,
        // The cookies the callback collects go into a Cookie header.
        cookies?.let { collect ->
            fun Request.Builder.() {
                // The list is rebuilt from the callback every time the builder runs. For example,
                // cookies a=1 and b=2 give the header "a=1; b=2".
                val list = mutableListOf<Cookie>().apply(collect)
                // An empty list adds no Cookie header at all.
                if (list.isNotEmpty()) header("Cookie", list.joinToString("; ") { "${it.name}=${it.value}" })
            }
        },
        null,
        null
    )

    try {
        // A failure here comes from the completion itself or from the dispatcher switch, not from
        // sending the request.
        withContext(dispatcher) { result.completion() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        val errorDescription = try {
            // If describing the result fails too, that failure is logged and "Invalid result" is
            // used instead, so the original error still gets a message.
            result.errorMessage()
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            t.logThrowable()

            "Invalid result"
        }

        val message = "$endpoint $method: $errorDescription"

        logError(message, e)

        when (e) {
            is ClassCastException,
            is NullPointerException,
            is JsonSyntaxException,
            is JSONException,
            is JSONRuntimeException ->
                // Parsing failed, so complete again with an empty result and the same status
                try {
                    withContext(fallbackDispatcher) {
                        ApiResponse<JSONObject>(null, result.status).completion()
                    }
                } catch (fallbackError: CancellationException) {
                    throw fallbackError
                } catch (fallbackError: Throwable) {
                    // A failure in the second pass is logged with the same message and replaces
                    // the original error.
                    logError(message, fallbackError)

                    throw fallbackError
                }
            else -> throw e
        }
    }
}
