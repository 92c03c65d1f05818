package com.dorderio.core.util

import kotlinx.coroutines.sync.Mutex

/** The lock held while a web view renders for the app; the same lock as [getWebViewLock]. */
val webViewLock: Mutex get() = getWebViewLock

/** Whether a web view is rendering for the app right now. */
object WebViewState {
    val isBusy: Boolean get() = getWebViewLock.isLocked
}

val webViewState: WebViewState get() = WebViewState
