/*
 * Sends a request through the app repository's API, asking for a JSONObject result, then hands
 * that result to the completion on the main dispatcher. If the completion throws, the error is
 * logged together with the endpoint and method. For parsing-type exceptions the completion is then
 * called a second time with a result that holds only the status. Any other throwable, and any
 * cancellation, is rethrown.
 */
package com.dorderio.app.network

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

suspend inline fun CoroutineScope.renderOnServerRequest(
    endpoint: String,
    method: MethodType?,
    params: RequestBody?,
    env: String? = null,
    doNotAppendCredentials: Boolean = false,
    parseErrorResponse: Boolean = true,
    ignore403: Boolean = true,
    doubleTimeouts: Boolean = false,
    grabRedirectUrl: Boolean = false,
    noinline cookies: (okhttp3.Request.Builder.() -> Unit)? = null,
    noinline completion: suspend (ApiResult<JSONObject>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    // When method is null, a request with no body goes out as GET and one with a body as POST; a
    // null env falls back to the configured API URL.
    val result = Dorderio.repository.api.sendRequest(
        JSONObject::class,
        // Types in this set are parsed without a Gson type token
        if (JSONObject::class in allowedTypes) null else object : TypeToken<JSONObject>() {},
        endpoint, params, env ?: com.dorderio.app.AppConfig.apiUrl, doNotAppendCredentials,
        method ?: if (params == null) MethodType.GET else MethodType.POST, parseErrorResponse, ignore403, doubleTimeouts,
        grabRedirectUrl, cookies, null, null
    )

    try {
        // Only the completion is moved to the main dispatcher; the request itself runs in the
        // caller's context.
        withContext(mainDispatcher) {
            completion(result)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the generic catch, so it is never logged as a completion
        // failure.
        throw e
    } catch (t: Throwable) {
        // Reading resultMessage can throw too; that inner error is logged and the message falls
        // back to a fixed text.
        val errorMessage = "$endpoint $method: " + try {
            result.resultMessage
        } catch (t2: Throwable) {
            if (t2 is CancellationException)
                throw t2
            logThrowable(6, t2)
            "Invalid result"
        }
        logThrowable(6, Exception(errorMessage, t))

        when (t) {
            // Parsing failures are passed on to the completion as a result without data
            is ClassCastException, is NullPointerException, is JsonSyntaxException, is JSONException, is JSONRuntimeException ->
                try {
                    // The retry runs on the main dispatcher, like the first completion attempt.
                    withContext(mainDispatcher) {
                        completion(ApiResult(status = result.status))
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (t3: Throwable) {
                    logThrowable(6, Exception(errorMessage, t3))
                    // If the status-only call also fails, that failure is logged and propagated.
                    throw t3
                }
            else -> throw t
        }
    }
}
