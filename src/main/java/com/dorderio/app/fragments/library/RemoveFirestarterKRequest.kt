/*
 * Logs the call, sends one request through the shared versioned endpoints API for a JSONObject
 * result, and passes that result to completion inside withContext(Main). If completion throws, the
 * error is reported together with a message built from the result. Class cast, null pointer, Gson
 * syntax and JSON errors then get a second completion call with a null body and the original
 * status; any other error is rethrown. Cancellation is rethrown at every step instead of being
 * reported.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.ApiTypes
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.resultMessage
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.Main
import com.dorderio.core.util.MainDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.reportErrorWithThrowable
import com.google.gson.JsonSyntaxException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

suspend fun removeFirestarterKRequest(
    env: String,
    endpoint: String,
    method: MethodType,
    params: RequestBody,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    cookies: ((Any?) -> Unit)?,
    completion: suspend (result: ApiResult<JSONObject>) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    // The JsonObjectTypeToken is passed only when ApiTypes.allowedTypes does not contain
    // JSONObject; otherwise the token argument is null.
    val t = Dorderio.sharedVersionedEndpointsRepository.api.sendRequest(
        JSONObject::class, if (ApiTypes.allowedTypes.contains(JSONObject::class)) null else JsonObjectTypeToken(),
        endpoint, params, env, doNotAppendCredentials, method, parseErrorResponse, ignore403, doubleTimeouts, grabRedirectUrl, cookies,
        null, null
    )

    runCatching {
        withContext(Main) {
            completion(t)
        }
    }.onFailure { if (it is CancellationException) throw it }.exceptionOrNull()?.let { e ->
        val message: String = try {
            // Building the message can itself throw; such errors are logged and replaced by a
            // fixed text, so the report is still sent.
            resultMessage(result = t)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            logThrowable(6, error)
            "Invalid result"
        }
        val s = "$endpoint $method: $message"
        reportErrorWithThrowable(s, e)

        // Only parsing failures are answered with an empty result, anything else propagates
        if (!(e is ClassCastException || e is NullPointerException || e is JsonSyntaxException || e is JSONException || e is JSONRuntimeException)) {
            throw e
        }

        runCatching {
            withContext(MainDispatcher) {
                // This second call keeps t.status but has a null body, so completion has to handle
                // a missing JSONObject.
                completion(ApiResult<JSONObject>(null, t.status))
            }
        }.onFailure { if (it is CancellationException) throw it }.exceptionOrNull()?.let { f ->
            reportErrorWithThrowable(s, f)
            // If the second completion call fails as well, it is reported under the same message
            // and rethrown, and no further attempt is made.
            throw f
        }
    }
}
