package com.dorderio.app.fragments

import com.dorderio.app.network.ApiResponse

/**
 * Passes [result] through to [completion] unchanged.
 */
internal suspend fun <T> passResult(completion: suspend (ApiResponse<T?>) -> Unit, result: ApiResponse<T?>) =
    completion(result)
