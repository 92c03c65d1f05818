/*
 * Sends a request through the shared repository and hands the JSON response to the completion on
 * the UI dispatcher. If the completion throws a parsing-type exception, the endpoint, method and
 * response error text are logged, and the completion runs again with only the status. Any other
 * exception is rethrown. Cancellation is always rethrown so coroutine cancellation keeps
 * propagating.
 */
package com.dorderio.app.model

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.responseErrorText
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logException
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * The completion is crossinline because it is called inside the withContext lambda, and cookies is
 * noinline because it is passed on to sendRequest as a value.
 */
suspend inline fun makeProjectPrivateRequest(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody?,
    doNotAppendCredentials: Boolean = false,
    parseErrorResponse: Boolean = true,
    ignore403: Boolean = false,
    doubleTimeouts: Boolean = false,
    grabRedirectUrl: Boolean = false,
    noinline cookies: (okhttp3.Request.Builder.() -> Unit)? = null,
    crossinline completion: suspend (ApiResponse<JSONObject>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    val t = Dorderio.sharedRepository.sendRequest<JSONObject>(endpoint, params, env, method, doNotAppendCredentials, parseErrorResponse, ignore403, doubleTimeouts, grabRedirectUrl, cookies)

    try {
        withContext(uiDispatcher) { completion(t) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Reading the error text can throw too. In that case "Invalid result" is used instead,
        // though cancellation is still rethrown.
        val s = try {
            t.responseErrorText()
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logThrowable(6, e)
            "Invalid result"
        }

        // For endpoint "projects/7", a method printing as POST and error text "Forbidden", m
        // becomes "projects/7 POST: Forbidden".
        val m = "$endpoint $method: $s"

        m.logException(e)

        // Parsing failures still notify the caller, with the status only
        if (
            e is ClassCastException ||
            e is NullPointerException ||
            e is JsonSyntaxException ||
            e is JSONException ||
            e is JSONRuntimeException
        ) {
            try {
                // Retried on the UI dispatcher too, so completion must tolerate a null body.
                withContext(uiDispatcher) { completion(ApiResponse(null, t.status)) }
            } catch (e2: CancellationException) {
                throw e2
            } catch (e2: Throwable) {
                m.logException(e2)
                // A failure in the status-only call is logged under the same message and rethrown
                // to the caller.
                throw e2
            }
        } else
            throw e
    }
}
