package com.dorderio.app.activity.main

import com.dorderio.app.Dorderio
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.NetworkResult
import com.dorderio.app.network.getAllowedTypes
import com.dorderio.app.network.responseErrorMessage
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.reportErrorWithThrowable
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Sends one request, then hands the result to completion on the main dispatcher; parse-type
 * failures inside completion get a second call on the main dispatcher.
 */
suspend fun CoroutineScope.firestarterKDefault1(
        env: String,
        endpoint: String,
        method: MethodType,
        params: RequestBody,
        doNotAppendCredentials: Boolean,
        parseErrorResponse: Boolean,
        ignore403: Boolean,
        doubleTimeouts: Boolean,
        grabRedirectUrl: Boolean,
        cookies: ((Any?) -> Unit)?,
        completion: suspend (NetworkResult<JSONObject>) -> Unit,
) {

    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    val repository = Dorderio.repository
    // A TypeToken is passed only when JSONObject is not in getAllowedTypes(); otherwise null.
    val r = repository.api.sendRequest(
        JSONObject::class, if (JSONObject::class in getAllowedTypes()) null else object
        : TypeToken<JSONObject>() {}, endpoint, params, env, doNotAppendCredentials, method,
        parseErrorResponse, ignore403, doubleTimeouts, grabRedirectUrl, cookies, null, null
    )

    try {
        withContext(mainDispatcher) { completion(r) }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        // Kept as the message when reading responseErrorMessage itself throws.
        var error = "Invalid result"
        try {
            error = r.responseErrorMessage
        } catch (t: Throwable) {
            if (t is CancellationException)
                throw t

            logThrowable(6, t)
        }

        val msg = "$endpoint $method: $error"
        reportErrorWithThrowable(msg, t)

        // Parsing failures are still handed to the completion; anything else propagates
        when (t) {
            is ClassCastException,
            is NullPointerException,
            is JsonSyntaxException,
            is JSONException,
            is JSONRuntimeException -> try {
                // Second completion call with an empty result that keeps the status; if it throws
                // again, the error is reported and rethrown.
                withContext(mainDispatcher) {
                    completion(NetworkResult(null, r.status))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                reportErrorWithThrowable(msg, e)
                throw e
            }
            else -> throw t
        }
    }
}
