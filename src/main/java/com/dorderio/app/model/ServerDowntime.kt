package com.dorderio.app.model

import com.dorderio.core.util.EmptyMarker

/**
 * Captures the status check result and the server response that prompted it, as an empty-marker
 * event.
 */
data class ServerDowntime(val statusCheckReason: String, val responseTimestamp: Long,
                          val responseStatusCode: Int, val responseMessage: String?) : EmptyMarker {
    /** Identifies this status report; listeners show the message of each id at most once. */
    val id: Long get() = responseTimestamp
    val message: String? get() = responseMessage
    val code: Int get() = responseStatusCode
    val checkReason: String get() = statusCheckReason
}

/** The server status event listeners receive, as posted by the global error handler. */
typealias ServerStatus = ServerDowntime
