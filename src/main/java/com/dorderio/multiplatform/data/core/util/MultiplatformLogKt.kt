/*
 * Defines ascending integer log levels, forwards them to Logger as the receiver of small helpers,
 * and provides wrappers that run a block and hand back any throwable instead of throwing it. A
 * null level means the failure is returned without logging. Every wrapper rethrows
 * CancellationException so coroutine cancellation still propagates.
 */
package com.dorderio.multiplatform.data.core.util

import app.platform.Logger
import java.util.concurrent.CancellationException

const val LOG_VERBOSE = 2
const val LOG_DEBUG = 3
const val LOG_INFO = 4
const val LOG_WARN = 5
const val LOG_ERROR = 6
const val LOG_ASSERT = 7
const val UNKNOWN_EXCEPTION_CLASS = "Unknown exception class"

fun Int.logMessage(msg: String) =
    Logger.logMessage(this, msg)

fun Int.logMessageAndThrowable(msg: String, tr: Throwable) =
    Logger.logWithThrowable(this, msg, tr)

fun Int.logThrowable(tr: Throwable) =
    Logger.logThrowable(this, tr)

inline fun <T, R> T.runCatchingLogged(
    logLevel: Int? = null,
    block: T.() -> R
): Result<R> {
    return try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        if (logLevel != null) logLevel.logThrowable(e)

        Result.failure(e)
    }
}

/**
 * Runs [block] and returns the caught throwable as [T], or null when the block completes normally.
 * Cancellation is always rethrown.
 */
inline fun <reified T : Throwable> tryRunLogged(
    logLevel: Int? = null,
    stackTrace: Boolean = true,
    block: () -> Unit
): T? {
    return try {
        block.invoke()

        null
    } catch (e: Throwable) {
        if (e is CancellationException) throw e

        if (stackTrace) {
            if (logLevel != null) logLevel.logThrowable(e)
        } else {
            if (logLevel != null) {
                // With stackTrace false a single line is logged: the message, else the simple
                // class name, else the fallback text, as for a nameless throwable without a
                // message.
                val message = e.message
                    ?: e::class.simpleName
                    ?: UNKNOWN_EXCEPTION_CLASS
                logLevel.logMessage(message)
            }
        }

        // Checked cast through the reified type: a caught throwable that is not a T raises
        // ClassCastException here rather than being returned.
        e as T
    }
}

fun runAndLogException(
    logLevel: Int? = null,
    stackTrace: Boolean = true,
    block: () -> Unit
): Throwable? {
    return try {
        block.invoke()

        null
    } catch (e: Throwable) {
        if (e is CancellationException) throw e

        if (stackTrace) {
            if (logLevel != null) logLevel.logThrowable(e)
        } else {
            if (logLevel != null) {
                val message = e.message
                    ?: e::class.simpleName
                    ?: UNKNOWN_EXCEPTION_CLASS
                logLevel.logMessage(message)
            }
        }

        e
    }
}
