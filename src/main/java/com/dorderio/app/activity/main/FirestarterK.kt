/*
 * Sends one request through the repository's api, then hands the JSON result to completion on
 * uiDispatcher. If completion throws, the failure is logged together with a description of the
 * result. Casting, null and JSON parsing failures lead to a second completion call on
 * mainDispatcher with a null body and the original status; any other failure, or a failure of that
 * second call, is rethrown. Cancellation always propagates.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.describeResult
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CancellationException
import com.dorderio.core.util.logException

suspend fun firestarterK(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody?,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    cookies: (okhttp3.Request.Builder.() -> Unit)?,
    completion: suspend (ApiResult<JSONObject?>) -> Unit
) {
    Analytics.logToConsole(env + endpoint + " " + method, "#26A69A")

    val result: ApiResult<JSONObject?> = (Dorderio.repository).api.sendRequest(
        JSONObject::class,
        if (JSONObject::class in allowedTypes) null else JsonObjectTypeToken(),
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
        null)

    // The failure is held rather than thrown, so it can be logged with the result text first.
    val error = try {
        withContext(uiDispatcher) { completion(result) }
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        e
    }

    if (error == null)
        return

    val resultString = try {
        describeResult(result)
    } catch (e: Throwable) {
        if (e is CancellationException)
            throw e

        // A result that cannot be described is logged and replaced by a fixed text, so the
        // original error is still reported.
        logThrowable(6, e)
        "Invalid result"
    }

    val message = endpoint + " " + method + ": " + resultString
    message.logException(error)

    // Only parsing failures are reported to the caller, with an empty result
    if (error !is ClassCastException && error !is NullPointerException &&
        error !is JsonSyntaxException && error !is JSONException && error !is JSONRuntimeException)
        throw error

    val fallbackError = try {
        withContext(mainDispatcher) { completion(ApiResult(null, result.status)) }
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        e
    }

    // The fallback's own failure is logged under the same message and rethrown.
    if (fallbackError != null) {
        message.logException(fallbackError)
        throw fallbackError
    }
}
