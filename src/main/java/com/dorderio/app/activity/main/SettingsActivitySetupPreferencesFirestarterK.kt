package com.dorderio.app.activity.main

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.describeResult
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.printLog
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Requests [endpoint] expecting a [JSONObject] and passes the result to [completion].
 * Failures of [completion] are logged; parsing failures run [completion] again on the main
 * dispatcher with an empty result that keeps the status,
 * anything else is rethrown.
 */
internal suspend fun CoroutineScope.settingsActivitySetupPreferencesFirestarterK(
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
    completion: suspend CoroutineScope.(ApiResult<JSONObject>?) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    // The result is passed to completion unchanged, even when the request failed.
    val result = Dorderio.repository.api.sendRequest(
        JSONObject::class,
        // Types listed in allowedTypes need no type token
        if (allowedTypes.contains(JSONObject::class))
            null
        else
            object : TypeToken<JSONObject>() {},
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
        // The first run of completion happens on the main dispatcher.
        withContext(mainDispatcher) { completion(result) }

    } catch(e: CancellationException) {
        // Cancellation is rethrown first so the catch-all below never logs or retries a cancelled
        // coroutine.
        throw e
    } catch (e: Throwable) {
        // The message prefixes the endpoint and method to the failure description, e.g. "user/me
        // GET: ...".
        val message = "$endpoint $method: " +
            try {
                describeResult(result)
            } catch (t: Throwable) {
                // A cancellation raised while describing the failure still propagates instead of
                // turning into "Invalid result".
                if (t is CancellationException) throw t
                printLog(6, t)
                "Invalid result"
            }
        e.logThrowable(message)

        when (e) {
            is ClassCastException, is NullPointerException, is JsonSyntaxException, is JSONException,
            is JSONRuntimeException -> try {
                // Parse and cast failures get a second run of completion, on the main dispatcher
                // with an empty result that keeps the status; this happens only once.
                withContext(mainDispatcher) { completion(ApiResult<JSONObject>(null, result.status)) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (t: Throwable) {
                t.logThrowable(message)
                // A failure on the retry is logged and then propagated, so it is not retried
                // again.
                throw t
            }
            else -> throw e
        }
    }
}
