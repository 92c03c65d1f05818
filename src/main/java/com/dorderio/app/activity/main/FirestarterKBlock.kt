/*
 * Sends one API request and delivers its JSONObject result to a completion callback. Invoking the
 * block logs the call, passes every stored option to the repository API's sendRequest, and then
 * runs the completion on uiDispatcher. If the completion throws, the failure is logged together
 * with a description of the result. For parsing or casting errors, the completion is called a
 * second time with an empty result that keeps the original status. Any other error is rethrown.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.logException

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
import com.google.gson.reflect.TypeToken


import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext

import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

@OptIn(ExperimentalStdlibApi::class)
class FirestarterKBlock(
    private val env: String,
    private val endpoint: String,
    private val method: MethodType,
    private val params: RequestBody,
    private val doNotAppendCredentials: Boolean,
    private val parseErrorResponse: Boolean,
    private val ignore403: Boolean,
    private val doubleTimeouts: Boolean,
    private val grabRedirectUrl: Boolean,
    private val cookies: (okhttp3.Request.Builder.() -> Unit)?,
    private val completion: suspend (ApiResult<JSONObject>) -> Unit
) {
    suspend operator fun invoke() {
        Analytics.logToConsole("$env$endpoint $method", "#26A69A")

        with(Dorderio.repository.api) {
            // Types the API handles natively need no Gson type token
            val typeToken = if (allowedTypes.contains(JSONObject::class)) null
            else object : TypeToken<JSONObject>() {}
            val result: ApiResult<JSONObject> = sendRequest(JSONObject::class, typeToken, endpoint, params,
                env, doNotAppendCredentials, method, parseErrorResponse, ignore403, doubleTimeouts,
                grabRedirectUrl, cookies, null, null)

            // The try covers only the callback, so failures inside sendRequest are never handled
            // here.
            try {
                withContext(uiDispatcher) {
                    completion(result)
                }
            } catch (t: CancellationException) {
                // Cancellation is rethrown before the generic catch so that it is neither logged
                // nor turned into a retry of the callback.
                throw t
            } catch (t: Throwable) {
                // Describing the result can itself fail. In that case a fixed placeholder is used,
                // so the original error is still logged with the endpoint and method.
                val string = try {
                    describeResult(result)
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    logThrowable(6, e)
                    "Invalid result"
                }

                val message = "$endpoint $method: $string"
                message.logException(t)

                // The completion can therefore run twice for one request, the second time with a
                // null result. The second call runs on mainDispatcher, not uiDispatcher.
                when (t) {
                    is ClassCastException, is NullPointerException, is JsonSyntaxException, is JSONException,
                    is JSONRuntimeException -> {
                        // Parsing failed, so report an empty result with the same status
                        try {
                            withContext(mainDispatcher) {
                                completion(ApiResult(null, result.status))
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            message.logException(e)
                            // If the fallback call also fails, it is logged under the same message
                            // and then propagated.
                            throw e
                        }
                    }
                    else ->
                        throw t
                }
            }
        }
    }
}
