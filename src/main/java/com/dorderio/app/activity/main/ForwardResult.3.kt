package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResponse

/**
 * Passes the response through unchanged so the completion sees the same ApiResponse.
 */
suspend inline fun <T> forwardResult(result: ApiResponse<T>, completion: suspend (ApiResponse<T>) -> Unit) = completion(result)
