/*
 * Passes an API result unchanged to a suspending completion callback.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.ApiResult

private suspend inline fun <T> forwardResult(noinline completion: suspend (ApiResult<T>) -> Unit, result: ApiResult<T>) {
    completion(result)
}
