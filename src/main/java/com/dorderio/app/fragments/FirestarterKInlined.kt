/*
 * Sends a request through the shared repository API expecting a ProjectFolder, logs it to the
 * analytics console, and hands the response to the completion on the main dispatcher. If the
 * completion throws, the error is logged with the response's error message. Parse-type exceptions
 * then get one more completion attempt on the UI dispatcher, and any other exception is rethrown.
 */
package com.dorderio.app.fragments

import com.dorderio.app.Dorderio
import com.dorderio.app.model.ProjectFolder
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.errorMessage
import com.dorderio.app.network.getAllowedTypes
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logError
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException

/**
 * Requests a project folder and passes the result along to a suspend completion on the main thread
 */
internal suspend inline fun firestarterKInlined(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    noinline cookies: ((Any?) -> Unit)?,
    crossinline completion: suspend (ApiResponse<ProjectFolder>) -> Unit
) {
    val msg = "$env$endpoint $method"
    Analytics.logToConsole(msg, "#26A69A")

    val result = Dorderio.repository.api.sendRequest(
        ProjectFolder::class,
        if (ProjectFolder::class in getAllowedTypes()) null else object : TypeToken<ProjectFolder>() {},
        endpoint,
        params,
        env,
        doNotAppendCredentials,
        method,
        parseErrorResponse,
        ignore403,
        doubleTimeouts,
        grabRedirectUrl,
        // The cookie callback is handed the request builder.
        cookies?.let { c -> fun Request.Builder.() { c(this) } },
        null,
        null
    )

    val error = try {
        withContext(mainDispatcher) {
            completion(result)
        }

        // Returning here on success skips all the error handling below.
        return
    } catch (e: Throwable) {
        // Cancellation is rethrown at once so it is never treated as a completion failure.
        if (e is CancellationException)
            throw e
        e
    }

    // This stays as the fallback text if reading the error message throws; that failure is only
    // logged.
    var responseMessage: String? = "Invalid result"
    try {
        responseMessage = result.errorMessage
    } catch (t: Throwable) {
        if (t is CancellationException)
            throw t
        logThrowable(6, t)
    }

    val completionMessage = "$endpoint $method: $responseMessage"

    logError(completionMessage, error)

    // Only parsing failures are tolerated, anything else is rethrown
    if (error !is ClassCastException && error !is NullPointerException && error !is JsonSyntaxException && error !is JSONException && error !is JSONRuntimeException)
        throw error

    // Second completion attempt, reached only for tolerated parse failures; any exception here is
    // logged and then propagated.
    try {
        withContext(uiDispatcher) {
            completion(result)
        }
    } catch (e: Throwable) {
        if (e is CancellationException)
            throw e
        logError(completionMessage, e)
        throw e
    }
}
