/*
 * Hands the result unchanged to the receiving suspend callback, which it then awaits.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResult

suspend fun <T> (suspend (ApiResult<T>) -> Unit).forwardResult(result: ApiResult<T>) {
  this.invoke(result)
}
