/*
 * Sends one API request and hands its response to a completion callback on the main dispatcher.
 * The request goes through the shared versioned endpoints repository, with cookies for the full
 * URL sent as a header. If completion throws a parsing-type error, the error is logged and
 * completion is called again by notifyStatus with just the status. Any other error from completion
 * is logged and rethrown, and cancellation always propagates untouched.
 */
package com.dorderio.app.activity

import android.util.Log
import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.responseErrorMessage
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logMessage
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

suspend fun firestarterK(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    cookies: (HttpUrl) -> List<Cookie>?,
    completion: suspend (ApiResponse<JSONObject>) -> Unit
) {
    // The console line is the full URL followed by the HTTP method.
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    // The request finishes before completion runs, so failures inside completion never resend it.
    // The cookies for the request URL go into a Cookie header.
    val cookieHeader: Request.Builder.() -> Unit = {
        (env + endpoint).toHttpUrlOrNull()?.let(cookies)?.takeIf { it.isNotEmpty() }?.let { list ->
            header("Cookie", list.joinToString("; ") { "${it.name}=${it.value}" })
        }
    }
    // The cookieHeader lambda is passed as the cookies argument, so the Cookie header is set only
    // when the URL parses and the cookie list is non-empty.
    val result = Dorderio.sharedVersionedEndpointsRepository.api.sendRequest(
        JSONObject::class, null, endpoint, params, env, doNotAppendCredentials, method,
        parseErrorResponse = parseErrorResponse, ignore403 = ignore403, doubleTimeouts = doubleTimeouts,
        grabRedirectUrl = grabRedirectUrl, cookies = cookieHeader, additionalHeaders = null, dispatcher = null
    )

    try {
        withContext(mainDispatcher) {
            completion(result)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (ex: Throwable) {
        // Builds the log text from the response; if that also throws, the fallback text "Invalid
        // result" is used instead.
        val response = try {
            responseErrorMessage(result)
        } catch (e: Throwable) {
            // Cancellation must escape, not be swallowed into the fallback text.
            if (e is CancellationException) throw e
            logThrowable(Log.ERROR, e)
            "Invalid result"
        }
        // For example, endpoint "orders" with method GET gives "orders GET: " followed by the
        // error text.
        val msg = "$endpoint $method: $response"

        Log.ERROR.logMessage(msg, ex)

        // Parsing failures are passed on as an empty result carrying only the response status
        if (ex is ClassCastException || ex is NullPointerException || ex is JsonSyntaxException || ex is JSONException ||
            ex is JSONRuntimeException
        ) {
            // Completion runs a second time here, on the main dispatcher; anything it throws is
            // logged with the same message and rethrown.
            try {
                withContext(mainDispatcher) {
                    notifyStatus(completion, result)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (ex: Throwable) {
                Log.ERROR.logMessage(msg, ex)
                throw ex
            }
        } else {
            // Errors that are not parsing failures are rethrown after logging, without a second
            // completion call.
            throw ex
        }
    }
}
