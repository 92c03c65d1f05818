package com.dorderio.app.network

import com.dorderio.app.utilities.formatLogMessage

/** The console line for a message from the web editor. */
fun formatLog(message: String): String = formatLogMessage("Editor: $message")

/** The console line for a message from the web editor that reports an error. */
fun formatErrorLog(message: String): String = formatLogMessage("Editor error: $message")
