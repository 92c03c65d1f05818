package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResult

/** A pass of the completion proxy function that hands the original [completion] an [ApiResult] carrying only the
 * status of [result]. */
internal suspend fun <T> passStatusOnly(completion: suspend (ApiResult<T>) -> Unit, result: ApiResult<T>) =
    completion(ApiResult(null, result.status))
