package com.dorderio.core.util

/**
 * Receives log output. logError carries a message with its throwable, logThrowable only the
 * throwable.
 */
interface LogListener {
    fun logMessage(msg: String)

    fun logError(msg: String, tr: Throwable)

    fun logThrowable(tr: Throwable)
}
