/*
 * Sends the request through the shared versioned API, then hands the response to completion on the
 * UI dispatcher. If completion throws, the failure is reported together with a description of the
 * result. For parsing-type exceptions, completion is called again with a response that has no body
 * but keeps the same status, and every other exception is rethrown. Cancellation is rethrown
 * unchanged in every catch.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.describeResult
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.reportErrorWithThrowable
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Performs the HTTP request for account deactivation/deletion
 *
 * @param completion called on the UI dispatcher with the response.
 */
suspend fun executeDeleteRequest(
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
    completion: suspend (ApiResponse<JSONObject>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", color = "#26A69A")

    // A TypeToken is built only when JSONObject is not among allowedTypes, and otherwise null is
    // passed.
    val result = Dorderio.sharedVersionedEndpointsRepository.api.sendRequest<JSONObject>(
        JSONObject::class,
        if (allowedTypes.contains(JSONObject::class)) null else object : TypeToken<JSONObject>() {},
        endpoint, params, env, doNotAppendCredentials, method,
        parseErrorResponse, ignore403, doubleTimeouts, grabRedirectUrl, cookies, null, null
    )
    // Only exceptions thrown while completion runs are caught here, and not those from
    // sendRequest.
    try {
        withContext(uiDispatcher) { completion(result) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // describeResult may itself fail, in which case its error is logged and a fixed text is
        // used so the report still goes out.
        val s = try {
            describeResult(result)
        } catch (ignore: Throwable) {
            if (ignore is CancellationException) throw ignore

            logThrowable(6, ignore)
            "Invalid result"
        }

        val msg = "$endpoint $method: $s"
        reportErrorWithThrowable(msg, e)
        // Parsing failures are passed on to the completion as a response without a body, anything else is rethrown
        if (e is ClassCastException ||
            e is NullPointerException ||
            e is JsonSyntaxException ||
            e is JSONException ||
            e is JSONRuntimeException) {
            try {
                // Completion can therefore run twice for one request, first with the full result
                // and then with a null body.
                withContext(uiDispatcher) { completion(ApiResponse<JSONObject>(null, result.status)) }
            } catch (e2: CancellationException) {
                throw e2
            } catch (e2: Throwable) {
                // A failure in the fallback call is reported under the same message and then
                // rethrown.
                reportErrorWithThrowable(msg, e2)
                throw e2
            }
        } else {
            throw e
        }
    }
}
