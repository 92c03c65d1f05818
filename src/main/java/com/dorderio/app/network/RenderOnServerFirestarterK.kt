/*
 * Sends a request whose result is parsed as a JSONArray and logs the endpoint and method to the
 * console first. The result, which may be null, goes to the completion callback on the UI
 * dispatcher. If that callback throws a cast, null or JSON parsing error, the error is logged with
 * a description of the result, and completion is called a second time with null. Any other error
 * is logged and rethrown.
 */
package com.dorderio.app.network

import com.dorderio.core.util.logException
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException

internal suspend fun renderOnServerFirestarterK(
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
        completion: suspend (result: ApiResponse<JSONArray>?) -> Unit
) {
    var message: String
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    val result = Dorderio.repository.api.sendRequest(
            JSONArray::class,
            if (JSONArray::class in allowedTypes) null else object : TypeToken<JSONArray>() {},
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
        withContext(uiDispatcher) {
            completion(result)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        // describeResult can itself throw. In that case the message falls back to "Invalid
        // result", but a cancellation still propagates.
        val e = try {
            describeResult(result)
        } catch (t: Throwable) {
            if (t is CancellationException)
                throw t
            else {
                logThrowable(6, t)
                "Invalid result"
            }
        }

        message = "$endpoint $method: $e"
        message.logException(t)

        // Only these error types lead to a second call with null. Any other error thrown by
        // completion is rethrown after logging.
        if (
                t is ClassCastException ||
                t is NullPointerException ||
                t is JsonSyntaxException ||
                t is JSONException ||
                t is JSONRuntimeException
        ) try {
            // The second call runs on mainDispatcher, while the first ran on uiDispatcher. If the
            // second call fails, that error is logged and rethrown.
            withContext(mainDispatcher) {
                completion(null)
            }
        } catch (t: Throwable) {
            if (t is CancellationException)
                throw t
            else {
                message.logException(t)
                throw t
            }
        } else {
            throw t
        }
    }
}
