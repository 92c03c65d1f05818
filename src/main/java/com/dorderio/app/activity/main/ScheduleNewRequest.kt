/*
 * Sends one request through the repository API, expecting a JSON object, then hands the response
 * to the completion callback on the main dispatcher. If the callback throws, the response is
 * described and logged with the endpoint and method. Parse-style failures then get a second
 * callback with a null body and the original status, while cancellation and other errors are
 * rethrown.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.describeResponse
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logErrorWithThrowable
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

@Suppress("UNCHECKED_CAST")
class ScheduleNewRequest(val env: String, val endpoint: String, val method: MethodType, val params: RequestBody, val doNotAppendCredentials: Boolean, val parseErrorResponse: Boolean, val ignore403: Boolean, val doubleTimeouts: Boolean, val grabRedirectUrl: Boolean, val cookies: (okhttp3.Request.Builder.() -> Unit)?, val completion: suspend (ApiResponse<JSONObject>) -> Unit) {
    suspend operator fun invoke() {
        // Logs env plus endpoint, and the method, before the request is sent.
        Analytics.logToConsole("$env$endpoint $method", "#26A69A")
        // A type token is only needed for types the API layer can't parse on its own
        val apiResponse = Dorderio.repository.api.sendRequest(JSONObject::class, if (JSONObject::class in allowedTypes) null else object : TypeToken<JSONObject>() { }, endpoint, params, env, doNotAppendCredentials, method, parseErrorResponse, ignore403, doubleTimeouts, grabRedirectUrl, cookies, null, null) as ApiResponse<JSONObject>

        // Only the completion call is guarded here; an exception from sendRequest above propagates
        // to the caller untouched.
        try {
            withContext(mainDispatcher) {
                completion(apiResponse)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Describing the response can fail too, so a fixed text is used instead and the error
            // is still logged.
            val text = try {
                describeResponse(apiResponse)
            } catch (tt: CancellationException) {
                throw tt
            } catch (tt: Throwable) {
                logThrowable(6, tt)
                "Invalid result"
            }

            val message = "$endpoint $method: $text"
            message.logErrorWithThrowable(t)

            // Only the listed parse-type exceptions lead to a second completion call; every other
            // exception is rethrown as is.
            when (t) {
                is ClassCastException,
                is NullPointerException,
                is JsonSyntaxException,
                is JSONException,
                is JSONRuntimeException -> {
                    // Parsing failed: report an empty result that keeps the response status
                    try {
                        withContext(mainDispatcher) {
                            completion(ApiResponse<JSONObject>(null, apiResponse.status))
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        message.logErrorWithThrowable(t)
                        throw t
                    }
                }

                else -> {
                    throw t
                }
            }
        }
    }
}
