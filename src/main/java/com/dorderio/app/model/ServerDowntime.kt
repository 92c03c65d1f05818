package com.dorderio.app.model

import com.dorderio.core.util.EmptyMarker

/**
 * Captures the status check result and the server response that prompted it, as an empty-marker
 * event.
 */
data class ServerDowntime(val statusCheckReason: String, val responseTimestamp: Long,
                          val responseStatusCode: Int, val responseMessage: String?) : EmptyMarker
