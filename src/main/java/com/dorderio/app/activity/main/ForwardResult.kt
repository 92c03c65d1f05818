/*
 * Three helpers pass an `ApiResult` or `ApiResponse` to a completion callback unchanged: one
 * awaits it directly, one wraps the call in a coroutine block to launch later, and one is inline
 * and generic.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResult
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import com.dorderio.app.network.ApiResponse

suspend fun notificationsActivityResult(completion: suspend (ApiResult<JSONObject>) -> Unit, result: ApiResult<JSONObject>) = completion(result)

/**
 * The call is deferred, so `completion` runs only when a scope invokes the returned block.
 */
fun forwardResult(completion: suspend (ApiResult<JSONObject>) -> Unit, result: ApiResult<JSONObject>): suspend CoroutineScope.() -> Unit {
    return { completion(result) }
}

suspend inline fun <T> forwardResult(result: ApiResponse<T>, completion: suspend (ApiResponse<T>) -> Unit) = completion(result)
