package com.dorderio.core.util

/**
 * Receives log output. onMessageWithThrowable carries a message with its throwable, onThrowable
 * only the throwable.
 */
interface LogListener {
    fun onMessage(msg: String)

    fun onMessageWithThrowable(msg: String, tr: Throwable)

    fun onThrowable(tr: Throwable)
}
