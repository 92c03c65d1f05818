/*
 * Sends one request through the app repository and hands the JSON result to a caller-supplied
 * completion on the main dispatcher. Cancellation is always rethrown unchanged. Other failures
 * raised by the completion are logged together with the endpoint, method and result text.
 * Parsing-type failures then get a second delivery with an empty result; any other failure is
 * rethrown.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.errorDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import com.dorderio.core.util.logException

/**
 * The request finishes before the completion runs, and the first call receives the repository's
 * ApiResult exactly as returned.
 */
private suspend fun fetchItemsFirestarterK(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody?,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    cookies: ((Map<String, String>) -> Unit)?,
    completion: suspend CoroutineScope.(result: ApiResult<JSONObject>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    val repository = Dorderio.repository

    // The repository is asked for a JSONObject result, with every request flag forwarded in order.
    val jc = repository.sendRequest<JSONObject>(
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
        // Because the completion runs inside this try, exceptions it throws land in the catch
        // below.
        withContext(mainDispatcher) {
            completion(jc)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown first so the generic Throwable catch never treats it as a
        // failure.
        throw e
    } catch (t: Throwable) {
        // This text is kept if turning jc into a string throws.
        var message: Any? = "Invalid result"
        try {
            message = jc.toString()
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logThrowable(6, e)
        }

        // For example, endpoint "items" gives "items <method>: <result text>".
        val errorResultFailed = "$endpoint $method: $message"
        errorResultFailed.logException(t)

        // only parsing failures are handed to the completion a second time
        when (t) {
            is ClassCastException -> {}
            is NullPointerException -> {}
            is JsonSyntaxException -> {}
            is JSONException -> {}
            is JSONRuntimeException -> {}
            else -> throw t
        }

        // For parsing failures an empty result that keeps the status goes to the completion once
        // more on the error dispatcher; if that call also fails, the error is logged with the same
        // message and rethrown.
        try {
            withContext(errorDispatcher) {
                completion(ApiResult(null, jc.status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            errorResultFailed.logException(e)
            throw e
        }
    }
}
