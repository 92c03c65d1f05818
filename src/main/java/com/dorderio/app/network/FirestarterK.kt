package com.dorderio.app.network

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.baseOkHttpClient
import com.dorderio.app.utilities.editor.EditorWebViewer
import com.dorderio.app.utilities.logOut
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.uiDispatcher
import com.dorderio.core.util.w
import com.dorderio.core.util.withDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends the request, then passes the result, possibly null, to completion on the UI dispatcher. If
 * completion fails with a parsing-type error, it is run a second time on the UI dispatcher
 * with an empty result that keeps the status.
 */
suspend fun FirestarterK(
    env: String,
    endpoint: String,
    method: MethodType = MethodType.GET,
    params: RequestBody? = null,
    doNotAppendCredentials: Boolean = false,
    parseErrorResponse: Boolean = false,
    ignore403: Boolean = false,
    doubleTimeouts: Boolean = false,
    grabRedirectUrl: Boolean = false,
    cookies: (Request.Builder.() -> Unit)? = null,
    completion: suspend (ApiResult<JSONObject>?) -> Unit
) {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    val res = Dorderio.sharedRepository.api.sendRequest(
        JSONObject::class,
        if (JSONObject::class in allowedTypes) null else object : TypeToken<JSONObject>() {},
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
    ) as ApiResult<JSONObject>?

    try {
        withContext(uiDispatcher) {
            completion(res)
        }
    } catch (t: CancellationException) {
        // Cancellation is rethrown before the generic catch so coroutine cancellation is never
        // logged or retried.
        throw t
    } catch (t: Throwable) {
        val msg = try {
            describeResult(res)
        } catch (e: Throwable) {
            // The inner catch also swallows cancellation, so it is rethrown here as well.
            if (e is CancellationException) throw e
            logThrowable(6, e)
            "Invalid result"
        }.let { "$endpoint $method: $it" }

        w(msg, t)

        // Any other error type is rethrown without a second completion call.
        when (t) {
            is ClassCastException, is NullPointerException,
            is JsonSyntaxException, is JSONException, is JSONRuntimeException -> { // parsing error, the completion gets an empty result
                try {
                    withContext(uiDispatcher) {
                        completion(res?.let { ApiResponse(null, it.status) })
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    w(msg, e)
                    // A failure in the second attempt is logged and propagated; completion is not
                    // called a third time.
                    throw e
                }
            }
            else ->
                throw t
        }
    }
}

/**
 * Holds the single shared OkHttpClient; it is replaced only by assigning a new client to client.
 */
object FirestarterK {
  var client = createClient()

  /**
   * Called when a session starts: connections pooled before it may have been dropped while the
   * app was in the background, so they are closed and the session's requests open fresh ones.
   */
  fun start() = closeIdleConnections()

  fun closeIdleConnections() {
    // Runs on the process lifecycle scope, so the pool cleanup still happens after the calling
    // screen is gone.
    ProcessLifecycleOwner.get().lifecycleScope.launch(backgroundDispatcher()) {
      closeIdleConnectionsSuspending()
    }
  }

  // Closes the idle connections held by the shared client's pool
  suspend fun closeIdleConnectionsSuspending(): Unit =
    withDispatcher(backgroundDispatcher()) {
      client.connectionPool.evictAll()
    }

  private fun createClient(): OkHttpClient =
    baseOkHttpClient().newBuilder().apply {
      // Builder calls with 35 seconds and one minute set on the copy of the base client.
      connectTimeout(35L, TimeUnit.SECONDS)
      readTimeout(35L, TimeUnit.SECONDS)
      writeTimeout(35L, TimeUnit.SECONDS)
      callTimeout(1L, TimeUnit.MINUTES)

      addInterceptor(TimeoutsInterceptor())
    }.build()
}

/**
 * T must be reified because fetch<T> needs it. The completion runs on the UI dispatcher; the returned Job ends after it
 * has run.
 */
inline fun <reified T : Any> CoroutineScope.FirestarterK(
    env: String,
    endpoint: String,
    method: MethodType = MethodType.GET,
    params: RequestBody? = null,
    doNotAppendCredentials: Boolean = false,
    parseErrorResponse: Boolean = false,
    ignore403: Boolean = false,
    doubleTimeouts: Boolean = false,
    grabRedirectUrl: Boolean = false,
    noinline cookies: Request.Builder.() -> Unit = {},
    noinline completion: suspend (ApiResponse<T>) -> Unit
) = launch {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    val result = Dorderio.repository.request<T>(
        endpoint = endpoint,
        params = params,
        env = env,
        method = method,
        doNotAppendCredentials = doNotAppendCredentials,
        parseErrorResponse = parseErrorResponse,
        ignore403 = ignore403,
        doubleTimeouts = doubleTimeouts,
        grabRedirectUrl = grabRedirectUrl,
        cookies = cookies
    )

    try {
        withContext(uiDispatcher) { completion(result) }
    } catch (e: CancellationException) {
        // Rethrow cancellation so a cancelled scope is not logged as a bad response or retried.
        throw e
    } catch (e: Throwable) {
        var message = "Invalid result"
        // describe can itself throw, in which case the message stays "Invalid result".
        try {
            message = describeResult(result)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            logThrowable(6, t)
        }
        message = "$endpoint $method: $message"
        logThrowable(6, Exception(message, e))

        // Only parsing and shape failures (bad casts, nulls, malformed JSON) fall through to the
        // empty-result retry; anything else is logged above and rethrown.
        if (e !is ClassCastException && e !is NullPointerException && e !is JsonSyntaxException &&
            e !is JSONException && e !is JSONRuntimeException
        ) throw e

        // The response could not be handled, so hand over an empty result that keeps the status
        try {
            // This second call runs the same completion again, so completion must tolerate a null
            // body.
            withContext(uiDispatcher) { completion(ApiResponse(null, result.status)) }
        } catch (e2: CancellationException) {
            throw e2
        } catch (e2: Throwable) {
            logThrowable(6, Exception(message, e2))
            throw e2
        }
    }
}

private suspend fun signOutOnRecover(
    context: Context
) {
    context.logOut(LogOutFlow.RECOVER)
}

private suspend fun registerPushAndPrepareEditor(
    context: Context,
    fromActiveEditor: Boolean
) {
    BusEvent("cmdRegisterPushSubscription").postDelayed()

    // The active editor is already prepared
    if (!fromActiveEditor)
        EditorWebViewer.prepareSuspending(context.applicationContext)
}

/**
 * Starts the request in [scope] and hands the response to [completion] on the UI dispatcher.
 * Without [params] the method defaults to GET, with them to POST.
 */
inline fun <reified T : Any> FirestarterK(
    scope: CoroutineScope,
    endpoint: String,
    params: RequestBody? = null,
    env: String = AppConfig.apiUrl,
    doNotAppendCredentials: Boolean = false,
    method: MethodType = if (params == null) MethodType.GET else MethodType.POST,
    parseErrorResponse: Boolean = false,
    ignore403: Boolean = false,
    doubleTimeouts: Boolean = false,
    grabRedirectUrl: Boolean = false,
    noinline cookies: Request.Builder.() -> Unit = {},
    noinline completion: suspend (ApiResponse<T>) -> Unit
): Job = scope.launch {
    FirestarterK<T>(
        env, endpoint, method, params, doNotAppendCredentials, parseErrorResponse, ignore403,
        doubleTimeouts, grabRedirectUrl, cookies, completion
    )
}

/**
 * Sends the request to [path] on [url] in [scope] and hands the response to [completion] on the
 * UI dispatcher. An [anonymous] request carries no credentials.
 */
fun FirestarterK(
    scope: CoroutineScope = Dorderio.repository.applicationScope,
    url: String = AppConfig.apiUrl,
    path: String,
    method: MethodType = MethodType.GET,
    params: RequestBody? = null,
    anonymous: Boolean = false,
    completion: (ApiResponse<JSONObject>) -> Unit
): Job = scope.launch(uiDispatcher) {
    Analytics.logToConsole("$url$path $method", "#26A69A")

    completion(
        Dorderio.repository.request<JSONObject>(
            endpoint = path,
            params = params,
            env = url,
            method = method,
            doNotAppendCredentials = anonymous
        )
    )
}

/** Sends the request to [endpoint] on the API host from outside a coroutine; see above. */
fun FirestarterK(
    endpoint: String,
    params: RequestBody?,
    method: MethodType,
    completion: (ApiResponse<JSONObject>) -> Unit
): Job = FirestarterK(path = endpoint, params = params, method = method, completion = completion)
