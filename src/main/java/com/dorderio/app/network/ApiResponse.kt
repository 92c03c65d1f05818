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

    /**
     * The request machinery has already told the user about this failure: a 503 is passed to the
     * global server-downtime handler when it arrives.
     */
    val handled: Boolean
        get() = status == HttpURLConnection.HTTP_UNAVAILABLE
}

/** No response arrived at all: the connection failed or timed out before the server answered. */
val ApiResponse<*>.isNetworkFailure: Boolean
    get() = status.isNetworkFailure()

/** A status of 0 is what a request that got no response carries. */
fun Int.isNetworkFailure(): Boolean = this == 0

/**
 * A failure that happens in normal use and is only worth a warning: no response, a timeout,
 * throttling or a server-side error.
 */
fun isExpectedFailure(status: Int): Boolean =
    status.isNetworkFailure() || status == HttpURLConnection.HTTP_CLIENT_TIMEOUT || status == 429 ||
        status >= HttpURLConnection.HTTP_INTERNAL_ERROR
