/*
 * Logs the request, sends it through the shared repository API as a JSONObject request, then runs
 * the caller's completion on the main dispatcher. If the completion throws, the error is logged
 * with the endpoint, the method and the result's message. Parsing-type errors lead to a second
 * completion call that gets a result with no data, while any other error is rethrown. Every
 * CancellationException caught here is rethrown unchanged.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.getResultMessage
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import com.dorderio.core.util.logException

/**
 * Requests [endpoint] as a [JSONObject] and hands the result to [completion] on the main dispatcher.
 * If [completion] fails with a parsing error, the failure is logged and [completion] is called once
 * more with a result that carries no data.
 */
suspend fun sendRequestAndComplete(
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
    Analytics.instance.logToConsole("$env$endpoint $method", "#26A69A")

    val repository = Dorderio.repository

    val result = repository.api.sendRequest(
        type = JSONObject::class,
        typeToken = if (allowedTypes.contains(JSONObject::class)) null else object : TypeToken<JSONObject>() {},
        endpoint = endpoint,
        params = params,
        env = env,
        doNotAppendCredentials = doNotAppendCredentials,
        method = method,
        parseErrorResponse = parseErrorResponse,
        ignore403 = ignore403,
        doubleTimeouts = doubleTimeouts,
        grabRedirectUrl = grabRedirectUrl,
        cookies = cookies,
        additionalHeaders = null,
        dispatcher = null
    )

    // Null means the completion returned normally, and the elvis return below then ends the
    // function; otherwise this holds the thrown error.
    val failure = try {
        withContext(mainDispatcher) { completion(result) }
        null
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not handled as a completion failure.
        throw e
    } catch (t: Throwable) {
        t
    } ?: return

    // Stays "Invalid result" if getResultMessage throws, so the error log always has a message.
    var message: Any? = "Invalid result"
    try {
        message = getResultMessage(result)
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        logThrowable(6, t)
    }
    val errorMessage = "$endpoint $method: $message"
    errorMessage.logException(failure)
    // Only cast, null, Gson syntax, org.json and JSONRuntimeException errors reach the retry
    // below; any other error is rethrown here after it has been logged.
    if (failure !is ClassCastException && failure !is NullPointerException && failure !is JsonSyntaxException
        && failure !is JSONException && failure !is JSONRuntimeException
    ) throw failure

    // Parsing failures are reported to the completion as a result without data
    try {
        // The retry keeps result.status but carries no data, so a ClassCastException while reading
        // the body still ends in one more completion call.
        withContext(mainDispatcher) { completion(ApiResult(null, result.status)) }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        // An error in the second call is logged and rethrown, with no further retry.
        errorMessage.logException(t)
        throw t
    }
}
