package com.dorderio.app.network

import android.webkit.WebView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Flags the client-rendering WebView as failed and destroys it, under this mutex. True only for
 * the caller that flagged the error; false when it had already been flagged, so a timed out load
 * is handled exactly once.
 */
internal suspend fun Mutex.awaitWebViewLoadTimeout(webViewError: Ref.BooleanRef, webView: Ref.ObjectRef<WebView?>): Boolean =
    withLock {
        if (webViewError.element)
            false
        else {
            webViewError.element = true
            webView.element?.destroy()
            webView.element = null
            true
        }
    }
