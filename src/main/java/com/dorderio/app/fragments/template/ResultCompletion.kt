/*
 * Holds a result and passes it unchanged to the completion callback when run is called.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.network.ApiResult

class ResultCompletion(private val completion: suspend (ApiResult<*>) -> Unit, private val result: ApiResult<*>) {
    suspend fun run() { completion(result) }
}
