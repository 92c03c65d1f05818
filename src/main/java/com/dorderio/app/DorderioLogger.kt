/*
 * Adapts the Logger2 interface to the core writeLog helpers, handing each call's level, message
 * and throwable straight through with no filtering or formatting of its own.
 */
package com.dorderio.app

import com.dorderio.core.util.writeLog
import com.dorderio.core.util.writeLogMessage
import com.dorderio.core.util.writeLogThrowable
import com.dorderio.multiplatform.data.core.util.Logger2

class DorderioLogger : Logger2 {
    override fun logWithThrowable(logLevel: Int, msg: String, tr: Throwable) {
        writeLog(logLevel, msg, tr)
    }

    override fun logMessage(logLevel: Int, msg: String) {
        writeLogMessage(logLevel, msg)
    }

    override fun logThrowable(logLevel: Int, tr: Throwable) {
        writeLogThrowable(logLevel, tr)
    }
}
