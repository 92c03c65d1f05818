/*
 * Passes any API result unchanged to the suspending completion callback.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.ApiResult

suspend fun userProjectsFetchItemsCompletion(completion: suspend (ApiResult<*>) -> Unit, result: ApiResult<*>) {
    completion(result)
}
