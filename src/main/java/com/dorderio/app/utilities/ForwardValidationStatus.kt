package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResult

// Forwards only the status code of the result, without its data
internal suspend fun <T> forwardValidationStatus(
    completion: suspend (ApiResult<T?>) -> Unit,
    result: ApiResult<T>
) = completion(ApiResult<T?>(null, result.status))
