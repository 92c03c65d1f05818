/*
 * Helpers named after levels, such as debug and error, map to Int extensions on the Android log
 * level. Those extensions pass the message or throwable to each listener that Logs holds for that
 * level. Above DEBUG, each listener call goes through runLogged, so a listener that throws is
 * reported at DEBUG and does not break the caller. runLogged and runOrFail wrap arbitrary blocks
 * and always rethrow cancellation.
 */
@file:JvmName("LogsKt")
@file:JvmMultifileClass

package com.dorderio.core.util

import android.util.Log
import java.util.concurrent.CancellationException

/**
 * Returns null when block completes. Otherwise it returns the caught throwable after logging it at
 * logLevel, either in full or as only its message or class name.
 */
inline fun runLogged(logLevel: Int = Log.ERROR, stackTrace: Boolean = true, block: () -> Unit): Throwable? =
    try {
        block()

        null
    } catch (t: Throwable) {
        // Rethrown so that a cancelled coroutine stops and the cancellation is not logged and
        // swallowed.
        if (t is CancellationException) throw t
        if (stackTrace)
            logLevel.logThrowable(t)
        else
            logLevel.logMessage(t.messageOrClass())
        t
    }

fun debug(msg: String) = Log.DEBUG.logMessage(msg)
fun debug(msg: String, tr: Throwable) = Log.DEBUG.logMessage(msg, tr)
fun debug(tr: Throwable) = Log.DEBUG.logThrowable(tr)

fun error(msg: String) = Log.ERROR.logMessage(msg)
fun error(msg: String, tr: Throwable) = Log.ERROR.logMessage(msg, tr)
fun error(tr: Throwable) = Log.ERROR.logThrowable(tr)

fun info(msg: String) = Log.INFO.logMessage(msg)
fun info(msg: String, tr: Throwable) = Log.INFO.logMessage(msg, tr)
fun info(tr: Throwable) = Log.INFO.logThrowable(tr)

fun verbose(msg: String) = Log.VERBOSE.logMessage(msg)
fun verbose(msg: String, tr: Throwable) = Log.VERBOSE.logMessage(msg, tr)
fun verbose(tr: Throwable) = Log.VERBOSE.logThrowable(tr)

fun warn(msg: String) = Log.WARN.logMessage(msg)
fun warn(msg: String, tr: Throwable) = Log.WARN.logMessage(msg, tr)
fun warn(tr: Throwable) = Log.WARN.logThrowable(tr)

fun wtf(msg: String) = Log.ASSERT.logMessage(msg)
fun wtf(msg: String, tr: Throwable) = Log.ASSERT.logMessage(msg, tr)
fun wtf(tr: Throwable) = Log.ASSERT.logThrowable(tr)

/**
 * Falls back to the class name when message is null, so a bare NullPointerException yields
 * java.lang.NullPointerException.
 */
fun Throwable.messageOrClass(): String = message.takeIf { it != null } ?: javaClass.name

internal fun Throwable.stackTraceString(): String {
    return try {
        this.stackTraceToString()
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        "Unable to get stack trace: ${t.messageOrClass()}"
    }
}

fun Int.logMessage(msg: String) {
    Logs.listeners[this]?.forEach {
        // Only INFO, WARN, ERROR and ASSERT guard their listeners. VERBOSE and DEBUG call them
        // directly.
        if (this > Log.DEBUG)
            runLogged(Log.DEBUG) { it.onMessage(msg) }
        else
            it.onMessage(msg) // not caught at DEBUG, or logging the failure would recurse until a stack overflow
    }
}

fun Int.logMessage(msg: String, tr: Throwable) {
    Logs.listeners[this]?.forEach {
        if (this > Log.DEBUG)
            runLogged(Log.DEBUG) { it.onMessageWithThrowable(msg, tr) }
        else
            it.onMessageWithThrowable(msg, tr) // not caught at DEBUG, or logging the failure would recurse until a stack overflow
    }
}

@JvmName("logThrowableAt")
fun logThrowable(logLevel: Int, tr: Throwable) = writeLog(logLevel, null, tr)

/** Logs this throwable at ERROR, with [message] when given. */
fun Throwable.logThrowable(message: String? = null) =
    if (message != null) Log.ERROR.logMessage(message, this) else Log.ERROR.logThrowable(this)

fun Int.logThrowable(tr: Throwable) {
    Logs.listeners[this]?.forEach {
        if (this > Log.DEBUG)
            runLogged(Log.DEBUG) { it.onThrowable(tr) }
        else
            it.onThrowable(tr) // not caught at DEBUG, or logging the failure would recurse until a stack overflow
    }
}

/**
 * Returns null when block completes. Any other throwable is rethrown cast to T, and one that is
 * not a T surfaces as a ClassCastException.
 */
inline fun <reified T : Throwable> runOrFail(logLevel: Int = Log.ERROR, stackTrace: Boolean = true, block: () -> Unit): T? {
    try {
        block()
    } catch (t: Throwable) {
        if (t is CancellationException) throw t

        throw t as T
    }

    return null
}
