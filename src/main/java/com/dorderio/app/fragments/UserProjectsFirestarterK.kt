/*
 * Sends one request for a ProjectFolder through the repository's API and runs the completion on
 * the UI dispatcher. If the completion throws, the failure is logged with the endpoint, method and
 * the response's error text. Parsing failures (class cast, null pointer or JSON errors) lead to a
 * second completion call with a response that has no body and keeps only the status. Any other
 * error is rethrown, and cancellation always propagates unchanged.
 */
package com.dorderio.app.fragments

import com.dorderio.core.util.logException
import com.dorderio.app.Dorderio
import com.dorderio.app.model.ProjectFolder
import com.dorderio.app.network.errorMessageOf
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException

suspend fun userProjectsFirestarterK(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody?,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    cookies: ((Any?) -> Unit)?,
    completion: suspend (ApiResponse<ProjectFolder>) -> Unit,
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    val result = Dorderio.repository.api.sendRequest(
        ProjectFolder::class,
        if (ProjectFolder::class in allowedTypes) null else object : TypeToken<ProjectFolder>() {},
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

    // Runs the completion and keeps only its exception. A normal return ends the function here, so
    // the code below runs only after the completion fails.
    val error = try {
        withContext(uiDispatcher) { completion(result) }
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        Result.failure(t)
    }.exceptionOrNull() ?: return

    // This fallback text stays if errorMessageOf throws; that error is logged instead of hiding
    // the completion's exception.
    var responseText: String? = "Invalid result"
    try {
        responseText = result.errorMessageOf()
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        logThrowable(6, t)
    }
    val message = "$endpoint $method: $responseText"
    message.logException(error)

    // Only response parsing failures are handed back to the caller as an empty response
    if (error !is ClassCastException && error !is NullPointerException && error !is JsonSyntaxException &&
        error !is JSONException && error !is JSONRuntimeException
    ) {
        throw error
    }

    // The second call uses a null body and the original status. If it also throws, the error is
    // logged under the same message and rethrown.
    val retryError = try {
        withContext(uiDispatcher) { completion(ApiResponse(null, result.status)) }
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        Result.failure(t)
    }.exceptionOrNull()
    if (retryError != null) {
        message.logException(retryError)
        throw retryError
    }
}
