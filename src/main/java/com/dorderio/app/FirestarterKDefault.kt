/*
 * Sends one request through the repository API, expecting an HttpUrl, and passes the ApiResult to
 * a completion callback on the IO dispatcher. If the callback throws, the error is logged with a
 * description of the result. Cancellation is always rethrown unchanged. Only parsing-type errors
 * lead to a second completion call on the UI dispatcher, whose own failure is logged and rethrown.
 * All other errors propagate after logging.
 */
package com.dorderio.app

import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.describeResult
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.log
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import okhttp3.HttpUrl
import org.json.JSONException

suspend fun firestarterKDefault(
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
    completion: suspend (ApiResult<HttpUrl>) -> Unit
) {
    Analytics.instance.logToConsole("$env$endpoint $method", "#26A69A")

    val result = Dorderio.repository.api.run {
        sendRequest(
            HttpUrl::class,
            if (allowedTypes.contains(HttpUrl::class)) null else object : TypeToken<HttpUrl>() {},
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
    }

    try {
        withContext(ioDispatcher) {
            completion(result)
        }
    } catch (e: CancellationException) {
        // Rethrown first so cancellation is never logged or retried as a callback failure.
        throw e
    } catch (e: Throwable) {
        val message = "$endpoint $method: " + try {
            describeResult(result)
        } catch (descriptionError: Throwable) {
            // Cancellation still propagates here; any other description error falls back to a
            // fixed message.
            if (descriptionError is CancellationException) throw descriptionError
            log(6, descriptionError)
            "Invalid result"
        }

        e.logThrowable(message)

        when (e) {
            is ClassCastException, is NullPointerException, is JsonSyntaxException,
                is JSONException, is JSONRuntimeException -> {
                // Only parsing-related failures are recovered from
                try {
                    withContext(uiDispatcher) {
                        // The same result is delivered a second time, so completion must cope with
                        // being called twice.
                        completion(result)
                    }
                } catch (retryError: CancellationException) {
                    throw retryError
                } catch (retryError: Throwable) {
                    retryError.logThrowable(message)
                    throw retryError
                }
            }
            else -> throw e
        }
    }
}
