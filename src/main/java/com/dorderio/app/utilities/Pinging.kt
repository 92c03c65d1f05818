package com.dorderio.app.utilities

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.core.util.info
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * Waiting for files the server is still generating (thumbnails, exports, processed images): the
 * URL is pinged until it answers, the caller stops caring, or the time is up (see Ping.kt). The
 * waiting runs in the caller's lifecycle when it has one.
 */

private fun scopeOf(caller: Any?): CoroutineScope = (caller as? LifecycleOwner)?.lifecycleScope ?: Dorderio.appScope

/**
 * Waits for [url]; [onAvailable] runs once it answers, [onUnavailable] when it never did within
 * [timeoutSeconds] or [until] stopped holding. [tag] names the wait in the log.
 */
fun <T> pingUntilAvailable(
    url: String,
    caller: T,
    timeoutSeconds: Int = 45,
    until: (() -> Boolean)? = null,
    tag: String? = null,
    onUnavailable: (() -> Unit)? = null,
    onAvailable: (() -> Unit)? = null,
    onResult: ((Boolean) -> Unit)? = null
) {
    scopeOf(caller).launch {
        tag?.let { info("$it ${url.hideUrl()}") }
        val available = caller.pingForLinkThatIsGenerating(url, timeoutSeconds) { _, _ -> until?.invoke() != false } == true
        if (available) onAvailable?.invoke() else onUnavailable?.invoke()
        onResult?.invoke(available)
    }
}

fun <T> waitUntilAvailable(url: String, caller: T, timeoutSeconds: Int, until: () -> Boolean, onResult: (Boolean) -> Unit) =
    pingUntilAvailable(url, caller, timeoutSeconds, until, onResult = onResult)

/**
 * Runs [onSuccess] once [url] answers.
 */
fun <T> ping(url: String, caller: T, timeoutSeconds: Int = 45, until: (() -> Boolean)? = null, tag: String? = null, onSuccess: (() -> Unit)? = null) =
    pingUntilAvailable(url, caller, timeoutSeconds, until, tag, onAvailable = onSuccess)

/**
 * Hands [url] to [onResolved] once it answers.
 */
fun <T> ping(url: String, caller: T, onResolved: (String) -> Unit) =
    pingUntilAvailable(url, caller, onAvailable = { onResolved(url) })

/**
 * Pings [url] up to [attempts] times; [onResponse] gets each status code and returns whether to
 * try again.
 */
fun <T> ping(url: String, caller: T, attempts: Int, onResponse: suspend (T, Int) -> Boolean) {
    scopeOf(caller).launch {
        repeat(attempts) { attempt ->
            val status = pingForExistingLink(url, action = "Ping").second ?: 0
            if (!onResponse(caller, status) || status == HttpURLConnection.HTTP_OK) return@launch
            if (attempt < attempts - 1) kotlinx.coroutines.delay(2500L)
        }
    }
}

/**
 * Waits for a generated export of [numberOfPages] pages, retrying on connection trouble;
 * [onSuccess] runs once it is there and [onFailure] when it is not coming, told whether the
 * last attempt got any answer.
 */
fun <T : Context> ping(
    url: String,
    caller: T,
    numberOfPages: Int,
    keepPinging: suspend (T, String) -> Boolean,
    onFailure: suspend (answered: Boolean) -> Unit,
    onSuccess: suspend () -> Unit
) = pingGeneratingLinkWithRetries(
    url,
    caller,
    numberOfPages,
    keepPinging,
    onConnectionTrouble = { _, _ -> },
    completion = { _, success, answered -> if (success) onSuccess() else onFailure(answered) }
)

/**
 * Pings an existing file once; the status code is null when no answer came.
 */
suspend fun ping(url: String, tag: String): Pair<HttpURLConnection?, Int?> = pingForExistingLink(url, action = tag)

suspend fun pingForExistingLinkDefaults(url: String, timeoutSeconds: Int = 45, action: String = "Ping"): Pair<HttpURLConnection?, Int?> =
    pingForExistingLink(url, timeoutSeconds, action)

/**
 * Waits for a generating file with the default timeout; null when the wait was given up.
 */
suspend fun <T> T.pingForLinkThatIsGeneratingDefaults(url: String, keepPinging: (suspend (T, String) -> Boolean)? = null): Boolean? =
    pingForLinkThatIsGenerating(url, keepPinging = keepPinging)

@JvmName("pingForLinkThatIsGeneratingDefaultsFor")
suspend fun <T> pingForLinkThatIsGeneratingDefaults(caller: T, url: String, keepPinging: (suspend (T, String) -> Boolean)? = null): Boolean? =
    caller.pingForLinkThatIsGenerating(url, keepPinging = keepPinging)

/**
 * Shows the wait has begun ([onStart]) and hands [url] to [onResolved] once it answers.
 */
fun <T> pingWithProgress(url: String, caller: T, onStart: (() -> Unit)? = null, onResolved: (String) -> Unit) {
    onStart?.invoke()
    ping(url, caller, onResolved)
}

/**
 * Waits for an image; [onFailure] decides with the caller whether to keep waiting, [onSuccess]
 * gets the caller once the image is there.
 */
fun <T> pingImage(url: String, caller: T, onFailure: (T) -> Boolean, onSuccess: (T) -> Unit) {
    scopeOf(caller).launch {
        if (caller.pingForLinkThatIsGenerating(url) { holder, _ -> onFailure(holder) } == true) onSuccess(caller)
    }
}
