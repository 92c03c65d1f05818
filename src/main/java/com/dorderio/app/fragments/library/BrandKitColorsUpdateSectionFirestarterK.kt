/*
 * Sends one request through the shared versioned-endpoints API, expecting a JSONObject body, and
 * passes the response to the completion callback on the UI dispatcher. Every request option is
 * fixed in the constructor, so run takes no arguments. If the completion throws, cancellation is
 * rethrown as is, other failures are logged with endpoint, method and error text, and only
 * parsing-type exceptions earn a second completion call.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.ApiTypes
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.errorMessage
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logException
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

internal class BrandKitColorsUpdateSectionFirestarterK(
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
    private val completion: suspend (ApiResponse<JSONObject>) -> Unit,
) {

    suspend fun run() {
        Analytics.logToConsole("$env$endpoint $method", "#26A69A")

        // A TypeToken is built only when JSONObject is absent from ApiTypes.allowedTypes;
        // otherwise null is passed in its place.
        val response = Dorderio.sharedVersionedEndpointsRepository.api.sendRequest(
            JSONObject::class, if (JSONObject::class in ApiTypes.allowedTypes) null else object : TypeToken<JSONObject>() {},
            endpoint, params, env, doNotAppendCredentials, method, parseErrorResponse, ignore403, doubleTimeouts, grabRedirectUrl, cookies,
            null, null
        )

        try {
            withContext(uiDispatcher) {
                completion(response)
            }
        } catch (t: Throwable) {
            // Cancellation must propagate so the coroutine stops; handling it here would log it as
            // an error.
            if (t is CancellationException)
                throw t

            // Reading errorMessage may itself throw; that case is logged and replaced by the fixed
            // text "Invalid result" so the log line below can still be built.
            val message = try {
                response.errorMessage
            } catch (e: Throwable) {
                if (e is CancellationException)
                    throw e
                logException(6, e)
                "Invalid result"
            }

            val errorMessage = "$endpoint $method: $message"
            t.logThrowable(errorMessage)

            // Parsing failures still hand the response to the completion callback
            if (t is ClassCastException ||
                t is NullPointerException ||
                t is JsonSyntaxException ||
                t is JSONException ||
                t is JSONRuntimeException
            ) {
                // The retry runs on mainDispatcher rather than uiDispatcher, and a second failure
                // is logged with the same message and rethrown.
                try {
                    withContext(mainDispatcher) {
                        completion(response)
                    }
                } catch (e: Throwable) {
                    if (e is CancellationException)
                        throw e
                    e.logThrowable(errorMessage)
                    throw e
                }
            } else {
                // Any other exception from completion, for example an IllegalStateException,
                // reaches the caller after being logged.
                throw t
            }
        }
    }
}
