/*
 * Passes a result unchanged to a suspending completion callback.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.network.ApiResult

private suspend fun deliverResult(completion: suspend (ApiResult<Any?>) -> Unit, success: ApiResult<Any?>) {
    completion(success)
}
