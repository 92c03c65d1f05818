/*
 * The same three delivery shapes as the result forwarders, except the body is always replaced with
 * null and only `status` travels onward.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResult
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import com.dorderio.app.network.ApiResponse

suspend fun notificationsActivityStatus(completion: suspend (ApiResult<JSONObject>) -> Unit, result: ApiResult<JSONObject>) =
        completion(ApiResult(null, result.status))

// Passes on only the status code of the result, without its body
fun forwardStatus(completion: suspend (ApiResult<JSONObject>) -> Unit, result: ApiResult<JSONObject>): suspend CoroutineScope.() -> Unit {
    return { completion(ApiResult(null, result.status)) }
}

/**
 * Since the body is dropped, any `ApiResponse<*>` can be retyped to the callback's `T`.
 */
suspend inline fun <T> forwardStatus(result: ApiResponse<*>, completion: suspend (ApiResponse<T>) -> Unit) = completion(ApiResponse(null, result.status))
