package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResult

/** Passes on a result without data that keeps only the status of the reloaded one. */
suspend fun <T> UrlService.reloadStatusOnly(completion: suspend (ApiResult<T?>) -> Unit) =
        reload<ApiResult<*>> { it: ApiResult<*> -> completion(ApiResult<T?>(null, it.status)) }
