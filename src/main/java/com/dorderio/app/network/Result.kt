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
