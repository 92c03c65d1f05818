package com.dorderio.core.base

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

private val isMainThread: Boolean
    get() = Looper.myLooper() == Looper.getMainLooper()

/**
 * Runs [action] on the main thread after [delayMs] milliseconds.
 */
fun runAfter(delayMs: Long, action: () -> Unit) {
    mainHandler.postDelayed({ action() }, delayMs)
}

/**
 * Runs [action] at once when called on the main thread, else posts it there.
 */
fun runOnMainThread(action: () -> Unit) {
    if (isMainThread)
        action()
    else
        mainHandler.post { action() }
}

fun runOnMain(action: () -> Unit) = runOnMainThread(action)

fun runOnUi(action: () -> Unit) = runOnMainThread(action)

fun onUiThread(action: () -> Unit) = runOnMainThread(action)

/**
 * Posts [action] to the main thread; it runs after the current message, even when called there.
 */
fun postOnUi(action: () -> Unit) {
    mainHandler.post { action() }
}

fun postUi(action: () -> Unit) = postOnUi(action)

fun postToUiThread(action: () -> Unit) = postOnUi(action)

fun delayed(delayMs: Long, action: () -> Unit) = runAfter(delayMs, action)

fun delayedOnUiThread(delayMs: Long, action: () -> Unit) = runAfter(delayMs, action)

fun doDelayed(delayMs: Long, action: () -> Unit) = runAfter(delayMs, action)

fun uiDelayed(delayMs: Long, action: () -> Unit) = runAfter(delayMs, action)

fun runLater(delayMs: Long = 0L, action: () -> Unit) = runAfter(delayMs, action)

fun onNextUiPass(delayMs: Long = 0L, action: () -> Unit) = runAfter(delayMs, action)

/**
 * Blocks the calling thread for [ms] milliseconds.
 */
fun delay(ms: Long) = SystemClock.sleep(ms)
