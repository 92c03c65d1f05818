package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResult

/** A pass of the completion proxy function that returns the [ApiResult] as is */
internal suspend fun <T> passResult(completion: suspend (ApiResult<T>) -> Unit, result: ApiResult<T>) =
    completion(result)
