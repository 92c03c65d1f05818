package com.dorderio.core.util

import android.util.Log
import java.util.concurrent.CancellationException

/*
 * Running code whose failure is expected and must not escape. Cancellation always propagates, so a cancelled coroutine
 * still stops.
 */

/** Like [runCatching], but a [CancellationException] is rethrown instead of being captured. */
inline fun <T> runCancellableCatching(block: () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        Result.failure(t)
    }

/** [runCancellableCatching] for suspending blocks. */
suspend inline fun <T> runCatchingSuspending(crossinline block: suspend () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        Result.failure(t)
    }

/** The block's result, or null when it fails; the failure is logged at [logLevel]. */
inline fun <T> tryOrNull(logLevel: Int = Log.ERROR, block: () -> T): T? =
    try {
        block()
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        logIt(logLevel, t)
        null
    }

inline fun <T> tryIt(logLevel: Int = Log.ERROR, block: () -> T): T? = tryOrNull(logLevel, block)

/** The block's result, or null when it fails; the failure is not logged. */
inline fun <T> tryNog(block: () -> T): T? =
    try {
        block()
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        null
    }

inline fun <T> tryNull(block: () -> T): T? = tryNog(block)

/** The block's result; a failure is not logged, and gives null with [swallow] or is thrown on without it. */
inline fun <T> tryNoLog(swallow: Boolean = true, block: () -> T): T? =
    try {
        block()
    } catch (t: Throwable) {
        if (t is CancellationException || !swallow) throw t
        null
    }

/** Runs [block] and discards any failure. */
inline fun swallow(block: () -> Unit) {
    tryNog(block)
}

/** Fails with this text as the message: the state it describes must not occur. */
fun String.shouldNeverHappen(): Nothing = throw IllegalStateException(this)
