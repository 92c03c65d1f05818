/*
 * Sends a request for a list of addresses through the shared repository API, then runs the
 * caller's completion on the main dispatcher with the typed response. If completion throws, the
 * response is described for a log line. Cast, null and JSON failures get the fallback run set out
 * below. Cancellation always propagates untouched.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Dorderio
import com.dorderio.app.model.Address
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.describeResult
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.e
import com.dorderio.core.util.errorDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import java.util.concurrent.CancellationException

internal suspend fun CoroutineScope.fetchExistingAddressesFirestarterK(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody?,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    cookies: (okhttp3.Request.Builder.() -> Unit)?,
    completion: suspend ApiResponse<List<Address>?>.() -> Unit
) {
    // Logs the environment, endpoint and method with a fixed colour tag before the request is
    // sent.
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")
    // A Gson type token is passed only when List is not in allowedTypes, because
    // erasure leaves List::class without its Address element type.
    val result = Dorderio.repository.api.sendRequest(
        List::class, if(allowedTypes.contains(List::class)) null else @Suppress("UNCHECKED_CAST") (object : TypeToken<List<Address?>>() {} as TypeToken<List<*>>), endpoint, params,
        env, doNotAppendCredentials, method, parseErrorResponse, ignore403, doubleTimeouts, grabRedirectUrl, cookies,
        null, null
    ) as ApiResponse<List<Address>?>
    // The cast above is unchecked because of erasure, so a body of the wrong shape only fails when
    // completion reads its elements, inside this try.
    try {
        withContext(mainDispatcher) { result.completion() }
    } catch (e: CancellationException) {
        // Rethrown first, so coroutine cancellation is never logged or treated as a completion
        // failure.
        throw e
    } catch (e: Throwable) {
        // Describing the result can itself throw; that error is logged and replaced by a
        // placeholder, so the original failure is still reported.
        val s = try {
            describeResult(result)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logThrowable(6, e)
            "Invalid result"
        }
        val message = "$endpoint $method: $s"
        message.e(e)
        // Only cast, null and JSON parse failures get a second completion run on the error
        // dispatcher, with an empty result that keeps the status. Every other throwable is
        // rethrown after logging.
        when (e) {
            is ClassCastException, is NullPointerException, is JsonSyntaxException, is JSONException, is JSONRuntimeException -> {
                try {
                    // The fallback keeps result.status but sets the body to null, so completion
                    // must handle a missing list.
                    withContext(errorDispatcher) { ApiResponse<List<Address>?>(null, result.status).completion() }
                } catch (e2: CancellationException) {
                    throw e2
                } catch (e2: Throwable) {
                    // A failure in the fallback run is logged under the same message, then
                    // propagated.
                    message.e(e2)
                    throw e2
                }
            }
            else -> throw e
        }
    }
}
