/*
 * Performs a JSON request through the shared repository API, then runs the completion on the main
 * dispatcher. The request is logged first. If the completion throws a cast, null or JSON parsing
 * error, that error is logged along with a description of the response, and the completion runs a
 * second time. Cancellation is always rethrown, and any other error propagates.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.describeResponse
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import com.dorderio.core.util.logException

// Sends the request and hands the result to the completion. On parsing errors the completion
// gets an empty response that keeps only the status of the original one.
private suspend fun CoroutineScope.addPlaceholderAssetRequest(
  env: String,
  method: MethodType,
  endpoint: String,
  params: RequestBody?,
  doNotAppendCredentials: Boolean,
  parseErrorResponse: Boolean,
  ignore403: Boolean,
  doubleTimeouts: Boolean,
  grabRedirectUrl: Boolean,
  cookies: (okhttp3.Request.Builder.() -> Unit)?,
  completion: suspend (ApiResponse<JSONObject>) -> Unit
) {
  Analytics.logToConsole("$env$endpoint $method", "#26A69A")

  // The type token is null when allowedTypes already holds JSONObject, otherwise a new
  // AddJsonObjectTypeToken is passed. The two trailing nulls are passed as they stand.
  val reply: ApiResponse<JSONObject> = Dorderio.repository.api.sendRequest(
    JSONObject::class,
    if (allowedTypes.contains(JSONObject::class)) null else AddJsonObjectTypeToken(),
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
    withContext(mainDispatcher) {
      completion(reply)
    }
  } catch (e: CancellationException) {
    // Cancellation must pass through so the coroutine stops, rather than being logged and handled
    // as a failure.
    throw e
  } catch (e: Throwable) {
    // This is the fallback text used if describeResponse throws. In that case its error is logged
    // at level 6 and then dropped.
    var description = "Invalid result"
    try {
      description = describeResponse(reply)
    } catch (t: Throwable) {
      if (t is CancellationException)
        throw t
      logThrowable(6, t)
    }

    val errorPrefix = "$endpoint $method: $description"
    errorPrefix.logException(e)

    // Only these exception types lead to the second completion call. Any other type is rethrown
    // after it has been logged.
    when (e) {
      is ClassCastException,
      is NullPointerException,
      is JsonSyntaxException,
      is JSONException,
      is JSONRuntimeException -> try {
        // The retry runs on main too, like the first call.
        withContext(mainDispatcher) {
          completion(ApiResponse<JSONObject>(null, reply.status))
        }
      } catch (c: CancellationException) {
        throw c
      } catch (t: Throwable) {
        errorPrefix.logException(t)
        // A failure in the second call is logged with the same prefix and then propagates to the
        // caller.
        throw t
      }
      else -> throw e
    }
  }
}
