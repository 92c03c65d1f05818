/*
 * Sends one API request whose response body is expected as a JSON array, then hands that response
 * to a completion callback on the UI dispatcher. invoke logs the call, waits for the repository's
 * sendRequest, then runs completion. If completion throws a cast, null or JSON error, the error is
 * logged with a description of the response, and completion runs once more with a null body but
 * the same status. Other errors are rethrown, and coroutine cancellation is always rethrown
 * untouched.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.describeResult
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.UI
import com.dorderio.core.util.logException
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException

class BrandingTemplatesRequest(
    private val env: String?,
    private val endpoint: String?,
    private val method: MethodType,
    private val params: RequestBody,
    private val doNotAppendCredentials: Boolean,
    private val parseErrorResponse: Boolean,
    private val ignore403: Boolean,
    private val doubleTimeouts: Boolean,
    private val grabRedirectUrl: Boolean,
    private val cookies: ((Any?) -> Unit)?,
    private val completion: (scope: CoroutineScope, result: ApiResponse<JSONArray>?) -> Unit
) {
    /**
     * The scope argument is not used here; completion instead receives the scope of the
     * withContext block it runs in.
     */
    suspend fun invoke(scope: CoroutineScope) {
        Analytics.logToConsole("$env$endpoint $method", "#26A69A")
        // A TypeToken is built only when JSONArray is not in allowedTypes; otherwise null is
        // passed next to the class. A null endpoint or env becomes an empty string.
        val code = Dorderio.repository.api.sendRequest(
            JSONArray::class, if (JSONArray::class in allowedTypes) null else object : TypeToken<JSONArray>() {},
            endpoint.orEmpty(), params, env.orEmpty(), doNotAppendCredentials, method, parseErrorResponse, ignore403, doubleTimeouts, grabRedirectUrl, cookies,
            null, null
        )

        try {
            withContext(uiDispatcher()) { completion(this, code) }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Describing the response can fail too; a fixed text then takes its place, so the
            // original error is still logged.
            val error = try {
                describeResult(code)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logException(6, e)
                "Invalid result"
            }

            val message = "$endpoint $method: $error"
            logException(6, Exception(message, t))

            // A cast, null or JSON parsing error from completion gets a second attempt with a null
            // body and the original status; if that one also fails, it is logged and rethrown.
            if (t is ClassCastException || t is NullPointerException || t is JsonSyntaxException || t is JSONException || t is JSONRuntimeException) {
                // Only errors from handling the result are passed on; anything else is rethrown
                try {
                    withContext(UI) { completion(this, ApiResponse(null, code.status)) }
                } catch (e: CancellationException) {
                    throw e
                } catch (t2: Throwable) {
                    logException(6, Exception(message, t2))
                    throw t2
                }
            } else {
                // Any other kind of error propagates after the log above.
                throw t
            }
        }
    }
}
