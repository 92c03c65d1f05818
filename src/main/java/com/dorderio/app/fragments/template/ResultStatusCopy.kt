/*
 * On run, hands the callback a new ApiResult that keeps only the stored status, with a null
 * result.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.network.ApiResult

class ResultStatusCopy(private val completion: suspend (ApiResult<*>) -> Unit, private val result: ApiResult<*>) {
    suspend fun run() { completion(ApiResult(result = null, status = result.status)) }
}
