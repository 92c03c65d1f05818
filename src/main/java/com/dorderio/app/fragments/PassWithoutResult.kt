package com.dorderio.app.fragments

import com.dorderio.app.network.ApiResponse

/**
 * Passes only the status of [result] to [completion], without its result.
 *
 * As opposed to [passResult] which passes through the full response including any result.
 */
internal suspend fun <T> passWithoutResult(completion: suspend (ApiResponse<T?>) -> Unit, result: ApiResponse<T?>) =
    completion(ApiResponse(null, result.status))
