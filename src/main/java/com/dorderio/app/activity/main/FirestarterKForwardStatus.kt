/*
 * Calls the receiving suspend callback with a new ApiResult built from null and the incoming
 * status.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResult

suspend fun <T> (suspend (ApiResult<T>) -> Unit).forwardStatus(result: ApiResult<T>) {
  this.invoke(ApiResult(null, result.status))
}
