package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResult

/** Passes the reloaded result on to [completion] unchanged. */
suspend fun <T> UrlService.reloadPassThrough(completion: suspend (ApiResult<T>) -> Unit) =
        reload { it: ApiResult<T> -> completion(it) }
