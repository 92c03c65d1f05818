package com.dorderio.app.network

import java.net.HttpURLConnection

/**
 * The outcome of a backend request: the parsed [result] (null when the request failed or the
 * body could not be read) and the HTTP [status], 0 when no response arrived.
 */
data class ApiResponse<out T>(
    val result: T? = null,
    val status: Int = 0
) {
    /** Any 2xx status. */
    val success: Boolean
        get() = status / 100 == 2

    /**
     * Trying again may succeed: no response arrived, the request timed out, the server was
     * throttling, or it failed on its side.
     */
    val retryable: Boolean
        get() = status == 0 || status == HttpURLConnection.HTTP_CLIENT_TIMEOUT || status == 429 ||
            status >= HttpURLConnection.HTTP_INTERNAL_ERROR

    /** The caller can carry on without the result: [retryable], or the item was not found. */
    val recoverable: Boolean
        get() = retryable || status == HttpURLConnection.HTTP_NOT_FOUND
}
