/*
 * Sends requests through the shared repository and hands the outcome to a caller's completion,
 * guarding against parse failures that surface inside that completion. Both functions log the
 * call, await sendRequest, and then run the completion. If the completion throws a parse-related
 * exception, the error is logged with a description of the result and the completion is notified
 * once more. Cancellation and all other errors propagate. The extension variant handles JSONArray
 * results and calls the completion directly; the top-level variant handles JSONObject responses
 * through notifyCompletion and notifyFailure.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.util.logException
import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.describeResult
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import java.util.concurrent.CancellationException
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.ApiTypes
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Runs the request and hands its result to [completion]. If [completion] fails on a parse error,
 * it is called once more with an empty result that keeps the status; other errors are rethrown.
 */
suspend fun CoroutineScope.FirestarterRequest(
    env: String,
    endpoint: String,
    method: MethodType,
    params: okhttp3.RequestBody?,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    cookies: (String) -> Boolean,
    completion: suspend ApiResult<JSONArray>.() -> Unit
) {
    // Logs env and endpoint joined with no separator, followed by the method.
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    // Arguments are positional, so they must follow sendRequest's parameter order. The request
    // completes here once, and the retry below reuses this result instead of sending again.
    val result = Dorderio.repository.sendRequest<JSONArray>(
        endpoint,
        params,
        env,
        method,
        doNotAppendCredentials,
        parseErrorResponse,
        ignore403,
        doubleTimeouts,
        grabRedirectUrl
    )

    try {
        // The suspension returns only after the completion finishes on the main dispatcher, so any
        // exception it throws lands in the catch below.
        withContext(mainDispatcher) {
            completion(result)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        // Describing the result can fail too. That failure is logged and replaced with "Invalid
        // result" so the original error is still reported with some context.
        val description = try {
            describeResult(result)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logThrowable(6, e)
            "Invalid result"
        }
        val message = "$endpoint $method: $description"
        message.logException(t)

        // Only these exception types count as a malformed result that earns a second completion
        // call. Any other type, such as IllegalStateException, is rethrown after logging.
        when (t) {
            is ClassCastException, is NullPointerException, is JsonSyntaxException, is JSONException, is JSONRuntimeException -> {}
            else -> throw t
        }

        // If the second call also fails, it is logged under the same message and rethrown, so
        // there is no third attempt.
        try {
            withContext(mainDispatcher) {
                // Retries on the main dispatcher, like the first call, with a null result but the
                // original status.
                completion(ApiResult(null, result.status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            message.logException(e)
            throw e
        }
    }
}


suspend fun firestarterRequest(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    cookies: ((List<String>) -> Unit)?,
    completion: suspend (ApiResponse<JSONObject>) -> Unit,
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    // Named arguments here, so the order differs from the positional call above without changing
    // meaning.
    val result = Dorderio
        .repository
        .sendRequest<JSONObject>(
            endpoint = endpoint,
            params = params,
            env = env,
            doNotAppendCredentials = doNotAppendCredentials,
            method = method,
            parseErrorResponse = parseErrorResponse,
            ignore403 = ignore403,
            doubleTimeouts = doubleTimeouts,
            grabRedirectUrl = grabRedirectUrl
        )

    try {
        // Success goes through notifyCompletion on the IO dispatcher, while the failure path below
        // uses the main dispatcher.
        withContext(ioDispatcher) {
            notifyCompletion(completion, result)
        }
    } catch (e: Throwable) {
        if (e is CancellationException)
            throw e

        // Kept as the message if result.toString() throws.
        var message = "Invalid result"

        try {
            message = result.toString()
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e
            e.logThrowable()
        }

        message = "$endpoint $method: $message"

        e.logThrowable(message)

        // Parsing failures are reported to the completion as a result without a body
        when (e) {
            is ClassCastException,
            is NullPointerException,
            is com.google.gson.JsonSyntaxException,
            is JSONException,
            is JSONRuntimeException -> {
                // notifyFailure runs on the main dispatcher. A failure there is logged and
                // rethrown rather than retried.
                try {
                    withContext(mainDispatcher) {
                        notifyFailure(completion, result)
                    }
                } catch (e2: Throwable) {
                    if (e2 is CancellationException)
                        throw e2
                    e2.logThrowable(message)
                    throw e2
                }
                // Once the failure path has finished, the original parse error is swallowed.
                return
            }
        }

        // Any other error, already logged, propagates unchanged.
        throw e
    }
}
