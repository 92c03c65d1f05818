/*
 * Sends one API request that expects a set of locales, logs it to the console, and passes the
 * response to the caller's completion on the UI dispatcher. If that completion throws a cast, null
 * or JSON parsing error, the failure is logged with the endpoint, method and error message. The
 * completion is then called a second time, on the main thread dispatcher, with an empty payload
 * and the original status. Other errors are rethrown. Each catch rethrows CancellationException
 * first, so coroutine cancellation still propagates.
 */
package com.dorderio.app

import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.errorMessage
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logException
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainThreadDispatcher
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.Locale
import kotlin.reflect.KClass
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException

suspend fun CoroutineScope.requestDefaultSupportedLocale(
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
    completion: suspend (ApiResponse<Set<Locale>>) -> Unit
) {
    Analytics.logToConsole(
        "$env$endpoint $method",
        "#26A69A"
    )
    // The cast is unchecked because Set::class erases the Locale element type, so sendRequest gets
    // the raw class together with an optional type token.
    @Suppress("UNCHECKED_CAST")
    val result = Dorderio.repository.api.sendRequest(
        Set::class as KClass<Set<Locale>>,
        // types that are parsed directly need no Gson type token
        if (allowedTypes.contains(Set::class)) null else object : TypeToken<Set<Locale>>() {},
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
        withContext(uiDispatcher) { completion(result) }
    } catch (t: Throwable) {
        if (t is CancellationException)
            throw t

        // This label is used only if errorMessage() itself throws; that second failure is logged
        // and does not hide the original error.
        var status = "Invalid result"
        try { status = result.errorMessage() } catch (e: Throwable) { if (e is CancellationException) throw e; logException(6, e) }
        val message = "$endpoint $method: $status"
        t.logThrowable(message)

        // Only these cast, null and parse errors lead to the second completion call with an empty
        // result; any other error reaches the caller.
        if (t is ClassCastException || t is NullPointerException || t is JsonSyntaxException || t is JSONException || t is JSONRuntimeException) {
            try {
                // report the failure to the caller with an empty result and the original status
                withContext(mainThreadDispatcher) { completion(ApiResponse(null, result.status)) }
            } catch (e: Throwable) {
                if (e is CancellationException)
                    throw e
                e.logThrowable(message)
                throw e
            }
        } else throw t
    }
}
