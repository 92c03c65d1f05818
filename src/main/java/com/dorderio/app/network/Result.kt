package com.dorderio.app.network

import java.net.HttpURLConnection

data class Result<out T>(
    val result: T,
    val status: Int
) {
    /**
     * Not found counts as recoverable but not retryable.
     */
    val retryable = status.isRetryable()
    val recoverable = retryable || status == HttpURLConnection.HTTP_NOT_FOUND
    /**
     * Any 2xx status counts as success, e.g. 204 gives 2.
     */
    val success = status / 100 == 2
}

/** No response, a timeout, throttling or a failure on the server's side: trying again may succeed. */
fun Int.isRetryable(): Boolean =
    this == 0 || this == HttpURLConnection.HTTP_CLIENT_TIMEOUT || this == 429 || this >= HttpURLConnection.HTTP_INTERNAL_ERROR
