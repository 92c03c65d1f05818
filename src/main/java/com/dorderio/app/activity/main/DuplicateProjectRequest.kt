/*
 * Sends one request through the repository API, expecting a JSON object back, and hands the
 * response to the completion callback on the UI dispatcher. The request itself is not guarded
 * here; only errors thrown while the completion runs are caught. Coroutine cancellation passes
 * straight through. Any other error is printed with the endpoint, the method and a message taken
 * from the response, then rethrown unchanged.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.errorMessageOf
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

private suspend fun duplicateProjectRequest(
    env: String, endpoint: String, method: MethodType,
    params: RequestBody, doNotAppendCredentials: Boolean, parseErrorResponse: Boolean,
    ignore403: Boolean, doubleTimeouts: Boolean, grabRedirectUrl: Boolean, cookies: ((Any?) -> Unit)?,
    completion: suspend (ApiResponse<JSONObject>) -> Unit
) {
    // Logs env and endpoint joined with no separator, followed by the method, before the request
    // is sent.
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")
    with (Dorderio.repository) {
        val response: ApiResponse<JSONObject> = api.sendRequest(
            JSONObject::class,
            JSONObject::class.takeUnless(allowedTypes::contains)?.let { object : TypeToken<JSONObject>() {} },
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
            withContext(uiDispatcher()) {
                completion(response)
            }
        } catch (t: CancellationException) {
            // Cancellation is rethrown untouched, so a cancelled coroutine stops without being
            // reported as a failure.
            throw t
        } catch (t: Throwable) {
            val errorMessage = try {
                response.errorMessageOf()
            } catch (t2: Throwable) {
                // A failure while building the message must not hide the original error, so it
                // falls back to a fixed text; cancellation still propagates.
                if (t2 is CancellationException)
                    throw t2
                else
                    logThrowable(6, t2)

                "Invalid result"
            }
            val message = "$endpoint $method: $errorMessage"
            // Keeps the original throwable as the cause, so the printed trace carries the endpoint
            // and method context.
            val e = Exception(message, t)
            e.printStackTrace()

            // Parse and cast failures from completion are logged once more and rethrown; any other
            // error is rethrown as is.
            when (t) {
                is ClassCastException,
                is NullPointerException,
                is JsonSyntaxException,
                is JSONException,
                is JSONRuntimeException -> {
                    // Logs the failure with the same endpoint and method prefix before rethrowing
                    // it.
                    Exception(message, t).printStackTrace()
                    throw t
                }
                else -> throw t
            }
        }
    }
}
