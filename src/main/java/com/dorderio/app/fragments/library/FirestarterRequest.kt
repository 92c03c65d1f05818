package com.dorderio.app.fragments.library

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.apiTypes
import com.dorderio.app.network.errorDescription
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.printStackTrace
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody as a0_2
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends a request through the shared repository and hands the parsed [ApiResponse] to [completion]
 * on the main thread. If [completion] fails with a parsing error, it is called once more with an
 * empty result that keeps the response status.
 */
internal suspend inline fun firestarterRequest(
    env: String,
    endpoint: String,
    method: MethodType,
    params: a0_2?,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    noinline cookies: Function1<*, *>?,
    crossinline completion: suspend (ApiResponse<JSONObject>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    val result = Dorderio.sharedRepository.api.sendRequest(
        JSONObject::class,
        if (JSONObject::class in apiTypes) null else object : TypeToken<JSONObject>() {},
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

    // Cancellation is always rethrown so a cancelled scope is never treated as a failed
    // completion.
    try {
        withContext(mainDispatcher) {
            completion(result)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Building the error description can itself throw, so it falls back to a fixed text and
        // logs the cause.
        val message = try {
            result.errorDescription
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e

            logThrowable(6, e)
            "Invalid result"
        }.let { "$endpoint $method: $it" }

        e.printStackTrace(message)

        // Only parsing and cast failures get a second completion call. That call has a null result
        // but keeps the response status, so the caller can still react. Any other failure is
        // rethrown unchanged.
        when (e) {
            is ClassCastException,
            is NullPointerException,
            is JsonSyntaxException,
            is JSONException,
            is JSONRuntimeException -> {
                try {
                    withContext(uiDispatcher) {
                        completion(ApiResponse(null, result.status))
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // If the retry also fails, it is logged with the same endpoint message and
                    // rethrown.
                    e.printStackTrace(message)
                    throw e
                }
            }
            else -> throw e
        }
    }

}
