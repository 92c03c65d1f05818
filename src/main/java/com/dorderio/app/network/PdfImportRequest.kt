package com.dorderio.app.network

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext

import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

/**
 * Logs the request, sends it through the repository's api and passes the [ApiResult] to [completion].
 *
 * @param [completion] A completion function executed on the main dispatcher. If it fails with a parsing error, it is
 * called again with a result that only keeps the status.
 */
suspend fun pdfImportRequest(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    cookies: ((String) -> String?)?,
    completion: suspend (ApiResult<*>) -> Unit
) {
    Analytics.logToConsole(
            "$env$endpoint $method",
            "#26A69A"
        )
    val result = Dorderio.repository.api.sendRequest<JSONObject>(
            typeToken = if (JSONObject::class in allowedTypes) null else JsonObjectTypeToken(),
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
    )

    try {
        // The request runs on the caller's dispatcher; only the completion is switched to
        // mainDispatcher.
        withContext(mainDispatcher) {
            completion(result)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the general catch so coroutine cancellation from the
        // completion is never logged or retried as a failure.
        throw e
    } catch (e: Throwable) {
        val msg = try {
            result.responseMessage
        } catch (e: Throwable) {
            // Reading responseMessage can fail too; cancellation still propagates, any other error
            // falls back to "Invalid result".
            if (e is CancellationException) throw e
            e.logThrowable()
            "Invalid result"
        }.let { msg -> "$endpoint $method: $msg" }
        msg.logThrowable(e)

        // Parsing failures inside the completion get a fallback result that only keeps the status
        if (e is ClassCastException || e is NullPointerException || e is JsonSyntaxException || e is JSONException ||
            e is JSONRuntimeException
        )
            // The retry runs on uiDispatcher, not mainDispatcher like the first call, and passes a
            // null value with the original status.
            try {
                withContext(uiDispatcher) {
                    completion((ApiResult<Any>(null, result.status)))
                }
            } catch (e: CancellationException) {
                // A failure in the retry is logged with the same endpoint message and then
                // propagates to the caller.
                throw e
            } catch (e: Throwable) {
                msg.logThrowable(e)
                throw e
            }
        else
            throw e
    }
}
