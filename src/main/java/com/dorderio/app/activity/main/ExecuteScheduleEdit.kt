/*
 * Sends an edit request through the shared versioned-endpoints API and gives the response to the
 * caller's completion on the UI dispatcher. When that completion throws, the response is described
 * and logged. Parsing-type exceptions then lead to a second completion call with a bodiless
 * response that keeps the status. Any other exception, and any cancellation, is rethrown.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.getAllowedTypes
import com.dorderio.app.network.describeResult
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.UI
import com.dorderio.core.util.logException
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CancellationException

suspend fun CoroutineScope.executeScheduleEdit(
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
    completion: suspend (ApiResponse<JSONObject>) -> Unit,
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    // The request is sent outside the try, so its failures reach the caller with no logging and no
    // fallback completion.
    val result = Dorderio.sharedVersionedEndpointsRepository.api.sendRequest(
        JSONObject::class,
        if (JSONObject::class in getAllowedTypes()) null else JsonObjectTypeToken(),
        endpoint,
        params,
        env,
        doNotAppendCredentials = doNotAppendCredentials,
        method = method,
        parseErrorResponse = parseErrorResponse,
        ignore403 = ignore403,
        doubleTimeouts = doubleTimeouts,
        grabRedirectUrl = grabRedirectUrl,
        cookies = cookies,
        null,
        null,
    )

    try {
        withContext(uiDispatcher()) {
            notifyEditResult(completion, result)
        }

        return
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the Throwable catch, so it is never logged or turned
        // into a failure response.
        throw e
    } catch (e: Throwable) {
        // If describing the response fails too, a fixed placeholder is logged, so the original
        // error is still reported.
        val body = try {
            describeResult(result)
        } catch (e2: Throwable) {
            if (e2 is CancellationException) throw e2
            logException(6, e2)
            "Invalid result"
        }

        val logMessage = "$endpoint $method: $body"
        logMessage.logException(e)

        // Only parsing failures are passed on to the completion, as a response without a body
        if (
            e !is ClassCastException &&
            e !is NullPointerException &&
            e !is JsonSyntaxException &&
            e !is JSONException &&
            e !is JSONRuntimeException
        ) {
            // Other errors reach the caller after logging, with no second completion call.
            throw e
        }

        // The completion runs a second time here. If that call also throws, the error is logged
        // under the same message and rethrown.
        try {
            withContext(UI) {
                notifyEditFailure(completion, result)
            }
        } catch (e3: CancellationException) {
            throw e3
        } catch (e3: Throwable) {
            logMessage.logException(e3)
            throw e3
        }
    }
}
