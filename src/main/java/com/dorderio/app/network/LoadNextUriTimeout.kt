/*
 * Sleeps for timeoutSeconds, then returns at once if the pending URI is already in loadedUris.
 * Otherwise it asks awaitWebViewLoadTimeout, using the mutex and the shared error and WebView
 * refs, whether loading timed out. On a timeout it logs a warning and falls back to server
 * rendering, unless requestId was cancelled.
 */
package com.dorderio.app.network

import android.content.Intent
import android.webkit.WebView
import com.dorderio.core.util.warn
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref
import java.util.concurrent.TimeUnit

internal suspend fun DownloadProjectService.loadNextUriTimeout(
    timeoutSeconds: Long,
    loadedUris: Set<String>,
    uriPendingOnPageFinished: String?,
    requestId: String,
    intent: Intent,
    webViewMutex: Mutex,
    webViewError: Ref.BooleanRef,
    webView: Ref.ObjectRef<WebView?>
) {
    // Give the WebView a fixed amount of time to finish loading the pending URI
    delay(TimeUnit.SECONDS.toMillis(timeoutSeconds))

    // A null pending URI is never in the set, so it goes on to the timeout check.
    if (uriPendingOnPageFinished in loadedUris)
        return

    val timedOut = webViewMutex.awaitWebViewLoadTimeout(webViewError, webView)

    if (timedOut) {
        warn("Client rendering WebView loading timed out, not responding after $timeoutSeconds seconds")

        if (!wasCancelled(requestId))
            fallbackToServerRender(intent)
    }
}
