/*
 * Holds the process-wide log listeners, keyed by Android log level, that the level functions in
 * LogsKt dispatch to. addListener wraps its three lambdas in one LambdaLogListener and registers
 * that single instance under each requested level.
 */
package com.dorderio.core.util

import android.util.SparseArray
import java.util.HashSet

object Logs {
    /**
     * A level with no registered listeners reads as null, and the dispatchers skip it.
     */
    val listeners = SparseArray<MutableSet<LogListener>>()

    var logTag: String = "com.dorderio.core"

    class LambdaLogListener(
        private val messageHandler: (msg: String) -> Unit,
        private val throwableHandler: (throwable: Throwable) -> Unit,
        private val messageAndThrowableHandler: (msg: String, throwable: Throwable) -> Unit
    ) : LogListener {
        override fun onMessage(msg: String) {
            messageHandler(msg)
        }

        override fun onMessageWithThrowable(msg: String, tr: Throwable) {
            messageAndThrowableHandler(msg, tr)
        }

        override fun onThrowable(tr: Throwable) {
            throwableHandler(tr)
        }
    }

    fun addListener(
        message: (msg: String) -> Unit,
        throwable: (throwable: Throwable) -> Unit,
        messageAndThrowable: (msg: String, throwable: Throwable) -> Unit,
        vararg types: Int
    ) {
        val listener = LambdaLogListener(message, throwable, messageAndThrowable)
        // Passing no types registers nothing. A level repeated in types adds the same instance to
        // the same HashSet, so it is stored once.
        for (level in types) {
            if (listeners[level] == null)
                listeners.put(level, HashSet())
            listeners[level].add(listener)
        }
    }
}
