package com.dorderio.app.network

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.catchOnMainThread
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.withContext
import org.json.JSONException
import java.util.concurrent.CancellationException
import com.dorderio.core.util.logException

suspend inline fun <reified T : Any> FirestarterK(
    env: String,
    endpoint: String,
    method: MethodType,
    params: okhttp3.RequestBody? = null,
    doNotAppendCredentials: Boolean = false,
    parseErrorResponse: Boolean = true,
    ignore403: Boolean = false,
    doubleTimeouts: Boolean = false,
    grabRedirectUrl: Boolean = false,
    noinline cookies: CookieJar.() -> Unit = {},
    noinline completion: suspend ApiResponse<T>.() -> Unit
) {
    Analytics.log("$env$endpoint $method", "#26A69A")

    val response = Dorderio.repository.sendRequest<T>(
        endpoint = endpoint,
        params = params,
        env = env,
        doNotAppendCredentials = doNotAppendCredentials,
        method = method,
        parseErrorResponse = parseErrorResponse,
        ignore403 = ignore403,
        doubleTimeouts = doubleTimeouts,
        grabRedirectUrl = grabRedirectUrl,
        cookies = cookies
    )
    // The completion always runs on the main dispatcher, whatever thread the request finished on.
    try {
        withContext(mainDispatcher) {
            response.completion()
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the calling coroutine still stops.
        throw e
    } catch (e: Throwable) {
        var description = "Invalid result"
        // The description is built under a guard, so a response that can't be described keeps
        // "Invalid result".
        catchOnMainThread {
            description = describeResponse(response)
        }
        val message = "$endpoint $method: $description"
        message.logException(e)
        // Only parse and cast failures are absorbed; any other error is rethrown after logging.
        if (e !is ClassCastException && e !is NullPointerException && e !is JsonSyntaxException
            && e !is JSONException && e !is JSONRuntimeException
        ) {
            throw e
        }

        // Parsing failures hand the completion an empty result instead
        try {
            // The completion runs a second time, with a null result and the original status code.
            withContext(uiDispatcher) {
                ApiResponse<T>(null, response.code).completion()
            }
        } catch (fallbackError: CancellationException) {
            // The retry is not absorbed again: its error is logged and rethrown.
            throw fallbackError
        } catch (fallbackError: Throwable) {
            message.logException(fallbackError)
            throw fallbackError
        }
    }
}
