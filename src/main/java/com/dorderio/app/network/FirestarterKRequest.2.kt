package com.dorderio.app.network

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.error
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlin.reflect.typeOf
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends the request, then hands the result to the completion on the main dispatcher; the
 * completion may be called a second time, on the IO dispatcher, if it throws while parsing.
 */
suspend fun firestarterRequest(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody,
    doNotAppendCredentials: Boolean = false,
    parseErrorResponse: Boolean = true,
    ignore403: Boolean = false,
    doubleTimeouts: Boolean = false,
    grabRedirectUrl: Boolean = false,
    cookies: ((cookies: Map<String, Sequence<String>>?) -> Unit)? = null,
    completion: suspend (ApiResult<JSONObject>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    val t = Dorderio.repository.api.sendRequest(
        resultKClass = JSONObject::class,
        resultTypeToken = if (typesWithoutTypeToken().contains(typeOf<JSONObject>())) null
        else object : TypeToken<JSONObject>() { },
        endpoint = endpoint,
        params = params,
        env = env,
        doNotAppendCredentials = doNotAppendCredentials,
        method = method,
        parseErrorResponse = parseErrorResponse,
        ignore403 = ignore403,
        doubleTimeouts = doubleTimeouts,
        grabRedirectUrl = grabRedirectUrl,
        cookies = cookies
    )

    try {
        withContext(mainDispatcher) {
            completion(t)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Reading the error message can itself throw on a malformed result; "Invalid result" is
        // logged in its place.
        val msg = try {
            t.getErrorMessage()
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e

            logThrowable(6, e)
            "Invalid result"
        }

        error(e, "$endpoint $method: $msg")
        // Only parsing-type failures lead to a second completion call; any other error from the
        // completion propagates to the caller.
        val retry = e is ClassCastException
                || e is NullPointerException
                || e is JsonSyntaxException
                || e is JSONException
                || e is JSONRuntimeException
        if (retry) {
            // Parsing failures are reported to the completion as a result without content
            try {
                withContext(ioDispatcher) {
                    // The retry result carries the status but no content, so the completion must
                    // cope with a null result.
                    completion(ApiResult(status = t.status))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                error(e, "$endpoint $method: $msg")
                // A failure in the retry is logged and rethrown, never retried again.
                throw e
            }
        } else {
            throw e
        }
    }
}
