package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResponse

/**
 * Drops the payload and keeps only the status, letting responses of any type feed a typed
 * completion.
 */
suspend inline fun <T> forwardStatus(result: ApiResponse<*>, completion: suspend (ApiResponse<T>) -> Unit) = completion(ApiResponse(null, result.status))
