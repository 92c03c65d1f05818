package com.dorderio.app.network

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.editor.EditorWebViewer
import com.dorderio.app.utilities.logOut
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logThrowable
import com.google.gson.JsonSyntaxException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.RequestBody as a0_2
import okhttp3.Request as z_2
import org.json.JSONException

/**
 * T must be reified because fetch<T> needs it. The returned Job ends after completion has run.
 */
inline fun <reified T> CoroutineScope.FirestarterK(
    env: String,
    endpoint: String,
    method: MethodType,
    params: a0_2?,
    doNotAppendCredentials: Boolean,
    parseErrorResponse: Boolean,
    ignore403: Boolean,
    doubleTimeouts: Boolean,
    grabRedirectUrl: Boolean,
    noinline cookies: z_2.Builder.() -> Unit,
    noinline completion: suspend ApiResponse<*>.() -> Unit
) = launch {
    Analytics.logToConsole("$env$endpoint $method", "#26A69A")

    val result = Dorderio.repository.fetch<T>(
        env,
        endpoint,
        method,
        params,
        doNotAppendCredentials,
        parseErrorResponse,
        ignore403,
        doubleTimeouts,
        grabRedirectUrl,
        cookies
    )

    try {
        withContext(ioDispatcher) { result.completion() }
    } catch (e: CancellationException) {
        // Rethrow cancellation so a cancelled scope is not logged as a bad response or retried.
        throw e
    } catch (e: Throwable) {
        var message = "Invalid result"
        // describe can itself throw, in which case the message stays "Invalid result".
        try {
            message = describe(result)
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
            withContext(ioDispatcher) { ApiResponse(null, result.status).completion() }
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
