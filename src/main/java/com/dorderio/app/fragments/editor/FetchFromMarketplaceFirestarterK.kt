/*
 * Sends one API request through the repository with Any as the result type, then passes the
 * response to the suspend completion callback on the IO dispatcher. If that callback throws a
 * cast, null or JSON parsing error, the failure is logged with the endpoint, method and a result
 * message, and the callback runs a second time on the main dispatcher with an empty-bodied
 * response that keeps the original status. Cancellation is rethrown at each catch, and any other
 * error goes up to the caller.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.getResultMessage
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.getIoDispatcher
import com.dorderio.core.util.logError
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.google.gson.JsonSyntaxException
import java.util.concurrent.CancellationException
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONException

suspend fun CoroutineScope.fetchFromMarketplaceFirestarterK(
  env: String,
  endpoint: String,
  method: MethodType,
  params: RequestBody,
  doNotAppendCredentials: Boolean,
  parseErrorResponse: Boolean,
  ignore403: Boolean,
  doubleTimeouts: Boolean,
  grabRedirectUrl: Boolean,
  cookies: (okhttp3.Request.Builder.() -> Unit)?,
  completion: suspend (ApiResponse<Any>) -> Unit
) {
  Analytics.logToConsole("$env$endpoint $method", "#26A69A")

  // Types listed as not needing a type token are sent without one
  val result =
    Dorderio.repository.api.sendRequest(Any::class, if (allowedTypes.contains(Any::class)) null else ObjectTypeToken(), endpoint, params, env, doNotAppendCredentials, method, parseErrorResponse, ignore403, doubleTimeouts, grabRedirectUrl, cookies, null, null)

  try {
    // The first delivery runs on the IO dispatcher, unlike the fallback delivery below, which uses
    // the main dispatcher.
    withContext(getIoDispatcher()) { completion(result) }
  } catch(e: CancellationException) {
    // Rethrown before the Throwable catch so that coroutine cancellation is not logged and handled
    // as a callback failure.
    throw e
  } catch(e: Throwable) {
    // Kept as the message if getResultMessage itself throws on this result.
    var resultMessage = "Invalid result"
    try {
      resultMessage = getResultMessage(result)
    } catch(t: Throwable) {
      if (t is CancellationException) throw t
      logThrowable(6, t)
    }
    val message = "$endpoint $method: $resultMessage"
    logError(message, e)
    // Only these cast, null and JSON exception types lead to the second delivery; anything else is
    // rethrown unchanged.
    when (e) {
      is ClassCastException,
      is NullPointerException,
      is JsonSyntaxException,
      is JSONException,
      is JSONRuntimeException -> try {
        withContext(mainDispatcher) {
          // The callback must cope with a null body here; if it throws again, that error is logged
          // and rethrown.
          completion(ApiResponse<Any>(null, result.status))
        }
      } catch(e2: CancellationException) {
        throw e2
      } catch(e2: Throwable) {
        logError(message, e2)
        throw e2
      }
      else -> throw e
    }
  }
}
