package com.dorderio.multiplatform.data.core.util

/**
 * Interface for logging facilities.
 */
interface Logger2 {
    /**
     * Log a message with [Throwable].
     *
     * @param logLevel Level of the error message.
     * @param msg Log message.
     * @param tr Throwable to be logged.
     */
    fun logWithThrowable(logLevel: Int, msg: String, tr: Throwable)

    /**
     * Log a message.
     *
     * @param logLevel Level of the error message.
     * @param msg Log message.
     */
    fun logMessage(logLevel: Int, msg: String)

    /**
     * Log a [Throwable].
     *
     * @param logLevel Level of the error message.
     * @param tr Throwable to be logged.
     */
    fun logThrowable(logLevel: Int, tr: Throwable)
}
