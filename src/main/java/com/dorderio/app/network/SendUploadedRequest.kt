/*
 * Sends a request through the repository's sendUploaded call and runs the caller's completion on
 * the result in uiDispatcher. When completion throws, the failure is logged with the endpoint,
 * method and a description of the result. Parse-type failures make completion run again with null
 * data and the same status. Other errors are rethrown, and cancellation is rethrown at every
 * catch.
 */
package com.dorderio.app.network

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logOnly
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * @param completion Runs on the [uiDispatcher] context.
 */
suspend fun sendUploadedRequest(
    env: String,
    endpoint: String?,
    method: MethodType,
    params: RequestBody? = null,
    doNotAppendCredentials: Boolean = false,
    parseErrorResponse: Boolean = true,
    ignore403: Boolean = false,
    doubleTimeouts: Boolean = false,
    grabRedirectUrl: Boolean = false,
    cookies: (suspend () -> Map<String, String>?)? = null,
    completion: suspend ApiResult<JSONObject>.() -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    val result = Dorderio.repository.api.sendUploaded(
        JSONObject::class,
        // Types listed here are parsed without a TypeToken
        if (allowedTypes.contains(JSONObject::class)) null else object : TypeToken<JSONObject>() {},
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
        withContext(uiDispatcher) {
            result.completion()
        }
    } catch (e: CancellationException) {
        // Rethrown ahead of the Throwable catch so that a cancelled coroutine is not logged or
        // retried as a completion failure.
        throw e
    } catch (e: Throwable) {
        // Describing the result can itself throw, so the fallback text keeps the log message
        // intact while cancellation still propagates.
        val details = (try { describeResult(result) } catch (t: Throwable) { if (t is CancellationException) throw t; logThrowable(6, t); "Invalid result" })

        "$endpoint $method: $details".let { msg ->
            msg.logOnly(e)

            when (e) {
                is ClassCastException, is NullPointerException, is JsonSyntaxException, is JSONException, is JSONRuntimeException -> {
                    try {
                        withContext(mainDispatcher) {
                            // The second run uses mainDispatcher and null data, so completion must
                            // cope with a missing body; the status comes from the original
                            // response.
                            ApiResult<JSONObject>(null, result.status).completion()
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        // A throw from the fallback run is logged with the same message and then
                        // propagated.
                        msg.logOnly(e)
                        throw e
                    }
                }
                else -> throw e
            }
        }
    }
}
