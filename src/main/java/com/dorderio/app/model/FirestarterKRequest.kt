package com.dorderio.app.model

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.describeResult
import com.dorderio.app.network.getAllowedTypes
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.getMainDispatcher
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logThrowable
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import com.dorderio.core.util.logException

/**
 * Sends the request and hands the response to [completion] on the main thread. If that fails with a parsing error,
 * [completion] is called again on the main thread with an empty response that keeps the same status.
 */
suspend fun firestarterKRequest(
    env: String, endpoint: String, method: MethodType, params: RequestBody, doNotAppendCredentials: Boolean, parseErrorResponse: Boolean,
    ignore403: Boolean, doubleTimeouts: Boolean, grabRedirectUrl: Boolean,
    cookies: (okhttp3.Request.Builder.() -> Unit)?, completion: suspend (ApiResponse<String>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    Dorderio.repository.api.run {
        val stringResult = sendRequest(
            String::class,
            if (getAllowedTypes().contains(String::class)) null else object : TypeToken<String>() {},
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
            withContext(getMainDispatcher()) { completion(stringResult) }
        } catch (e: CancellationException) {
            // Cancellation must propagate rather than be treated as a completion failure, so it is
            // rethrown before the general catch.
            throw e
        } catch (t: Throwable) {
            val failure = try {
                describeResult(stringResult)
            } catch (t: Throwable) {
                // A cancellation while describing the result is still rethrown; other errors only
                // get logged so the fallback text can be used.
                if (t is CancellationException)
                    throw t
                else
                    logThrowable(6, t)

                "Invalid result"
            }

            val message = "$endpoint $method: $failure"
            message.logException(t)

            // Only parse and cast errors fall back to the empty response; any other failure from
            // the completion is rethrown unchanged.
            when (t) {
                is ClassCastException, is NullPointerException,
                is JsonSyntaxException, is JSONException, is JSONRuntimeException -> {}

                else -> throw t
            }

            // Parsing failed, so the completion gets an empty response with the original status
            try {
                // The retry also runs on the main thread and reuses the original status so
                // callers can still branch on it.
                withContext(getMainDispatcher()) { completion(ApiResponse(null, stringResult.status)) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // If the fallback call also fails, it is logged under the same message and then
                // rethrown.
                message.logException(e)
                throw e
            }
        }
    }
}
