/*
 * Sends a request that expects a JSONObject body and hands the result to the caller's completion
 * on the IO dispatcher. If that completion throws a cast, null or JSON parse error, the failure is
 * logged with the endpoint, method and error message. The completion is then called again on the
 * main dispatcher with a null-data result that keeps the same status. Cancellation and all other
 * errors propagate to the caller.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.errorMessage
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CancellationException
import com.dorderio.core.util.logException

suspend fun addNewAndUpdateOrAddRequest(
    env: String,
    endpoint: String,
    method: MethodType,
    params: okhttp3.RequestBody?,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    cookies: (okhttp3.Request.Builder.() -> Unit)?,
    completion: suspend (ApiResult<*>) -> Unit
) {
    // Logs env plus endpoint and the method to the console before the request is sent.
    Analytics.logToConsole(env + endpoint + " " + method, "#26A69A")

    // Types listed in allowedTypes are parsed without a TypeToken
    val tr = if (JSONObject::class in allowedTypes)
                null
             else
                object : TypeToken<JSONObject>() { }

    val result = Dorderio.repository.api.sendRequest(JSONObject::class, tr, endpoint, params, env, doNotAppendCredentials, method, parseErrorResponse, ignore403, doubleTimeouts, grabRedirectUrl, cookies, null, null)

    try {
        withContext(ioDispatcher) { completion(result) }
    } catch (e: Throwable) {
        // Cancellation is rethrown untouched so the coroutine stops instead of being handled as a
        // failed response.
        if (e is CancellationException)
            throw e

        // Reading errorMessage can itself throw, so such an error is logged and replaced by a
        // fixed text, and the log line is still built.
        val errorMessage = try {
            result.errorMessage
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e

            logThrowable(6, e)
            "Invalid result"
        }
        val message = "${endpoint} ${method}: $errorMessage"
        message.logException(e)
        when (e) {
            is ClassCastException,
            is NullPointerException,
            is JsonSyntaxException,
            is JSONException,
            is JSONRuntimeException ->
                try {
                    // The completion runs a second time here, so it must cope with a null-data
                    // result after already having thrown once.
                    withContext(mainDispatcher) { completion(ApiResult<Any?>(null, result.status)) }
                } catch (e: Throwable) {
                    if (e is CancellationException)
                        throw e

                    message.logException(e)
                    throw e
                }

            else -> {
                throw e
            }
        }
    }
}
