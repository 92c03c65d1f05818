/*
 * Sends one request through the shared versioned endpoints API, expecting a JSONObject body, and
 * hands the resulting ApiResponse to a suspending completion on the main dispatcher. The
 * environment, endpoint and method are first logged to the analytics console. If the completion
 * throws, cancellation is rethrown and any other failure is logged with the response message.
 * Parsing-type errors (cast, null, Gson syntax and JSON errors) then get a second completion call
 * that carries only the status, and every other error is rethrown.
 */
package com.dorderio.app.fragments

import com.dorderio.app.Dorderio
import com.dorderio.app.MethodTypeConcatUtils
import com.dorderio.app.MethodTypeSuffixConcatUtils
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.getAllowedTypes
import com.dorderio.app.network.responseMessage
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.getMainDispatcher
import com.dorderio.core.util.getMainImmediateDispatcher
import com.dorderio.core.util.logError
import com.dorderio.core.util.logThrowable
import com.google.gson.JsonSyntaxException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

suspend fun viewHolderApiCall(env: String, endpoint: String, method: MethodType, params: RequestBody?, doNotAppendCredentials: Boolean, parseErrorResponse: Boolean, ignore403: Boolean, doubleTimeouts: Boolean, grabRedirectUrl: Boolean, cookies: ((Any?) -> Unit)?, completion: suspend (ApiResponse<Any?>) -> Unit) {
    Analytics.instance.logToConsole(MethodTypeSuffixConcatUtils.concatWithMethodTypeSuffix(env, endpoint, " ", method), "#26A69A")

    val r: ApiResponse<JSONObject?> = Dorderio.sharedVersionedEndpointsRepository.api.sendRequest(
        type = JSONObject::class,
        typeToken = if (JSONObject::class in getAllowedTypes()) null else ViewHolderJsonTypeToken(),
        endpoint = endpoint,
        params = params,
        env = env,
        doNotAppendCredentials = doNotAppendCredentials,
        method = method,
        parseErrorResponse = parseErrorResponse,
        ignore403 = ignore403,
        doubleTimeouts = doubleTimeouts,
        grabRedirectUrl = grabRedirectUrl,
        // The cookie callback is handed the request builder.
        cookies = cookies?.let { c -> fun Request.Builder.() { c(this) } },
        additionalHeaders = null,
        dispatcher = null
    )

    // Report the result on the main dispatcher; known parsing errors are logged and reported as an empty result
    try {
        withContext(getMainDispatcher()) { completion(r) }
    } catch (e: CancellationException) {
        // Cancellation must propagate unchanged rather than be treated as a failure of the
        // completion.
        throw e
    } catch (t: Throwable) {
        // Reading responseMessage can itself throw. That error is logged and replaced with a fixed
        // text, so the original failure is still logged.
        val message = try {
            r.responseMessage
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logThrowable(6, e)
            "Invalid result"
        }

        val logMessage = MethodTypeConcatUtils.concatWithMethodType(endpoint, " ", method, ": ", message)
        logError(logMessage, t)

        when (t) {
            is ClassCastException,
            is NullPointerException,
            is JsonSyntaxException,
            is JSONException,
            is JSONRuntimeException -> try {
                // This fallback runs on the immediate main dispatcher and drops the body. For one
                // request, the completion can therefore run twice: once with r and once with an
                // empty result.
                withContext(getMainImmediateDispatcher()) {
                    completion(ApiResponse(null, r.status))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logError(logMessage, e)
                throw e
            }
            else -> throw t
        }
    }
}
