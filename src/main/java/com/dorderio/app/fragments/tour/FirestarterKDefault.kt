/*
 * Launches a coroutine that logs the request, sends it through the shared API expecting a
 * JSONObject, and hands the ApiResult to the completion on the completion dispatcher. If the
 * completion throws a cast, null or JSON parsing error, the failure is logged with a description
 * of the result, and the completion runs once more on the fallback dispatcher. Other errors are
 * logged and rethrown. Cancellation is always rethrown untouched.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.describeResult
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.completionDispatcher
import com.dorderio.core.util.fallbackDispatcher
import com.dorderio.core.util.logException
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import org.json.JSONException
import org.json.JSONObject

fun CoroutineScope.firestarterKDefault(
    env: String,
    endpoint: String,
    method: MethodType,
    params: okhttp3.RequestBody?,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    cookies: (okhttp3.Request.Builder.() -> Unit)?,
    completion: suspend (ApiResult<JSONObject>) -> Unit
) = launch {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    // A TypeToken is built only when JSONObject is absent from allowedTypes; otherwise null is
    // passed alongside the class.
    val ret: ApiResult<JSONObject> = Dorderio.repository.api.sendRequest(
        JSONObject::class, if (JSONObject::class in allowedTypes) null else object : TypeToken<JSONObject>() {},
        endpoint, params, env, doNotAppendCredentials, method, parseErrorResponse, ignore403,
        doubleTimeouts, grabRedirectUrl, cookies, null, null
    )

    try {
        withContext(completionDispatcher()) {
            completion(ret)
        }
    } catch (e: CancellationException) {
        // Rethrown first so that cancelling the launched job is not logged or retried as a
        // completion failure.
        throw e
    } catch (e: Throwable) {
        // This default stays if describeResult itself throws; that failure is logged separately at
        // level 6, unless it is a cancellation.
        var message = "Invalid result"
        try {
            message = describeResult(ret)
        } catch (t: Throwable) {
            if (t is CancellationException) {
                throw t
            }
            logException(6, t)
        }
        val s = "$endpoint $method: $message"

        s.logException(e)

        // Only these cast, null and JSON errors reach the retry below; anything else propagates
        // after logging.
        if (e !is ClassCastException && e !is NullPointerException && e !is JsonSyntaxException
            && e !is JSONException && e !is JSONRuntimeException
        ) {
            throw e
        }

        // Parsing errors are handed to the completion once more
        try {
            withContext(fallbackDispatcher) {
                completion(ret)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // If the retry also fails, the error is logged under the same endpoint and method text
            // and escapes the launched coroutine.
            s.logException(e)

            throw e
        }
    }
}
