package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResult
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Wraps an already received result into a coroutine block that hands it to the completion
 * unchanged.
 */
fun forwardResult(completion: suspend (ApiResult<JSONObject>) -> Unit, result: ApiResult<JSONObject>): suspend CoroutineScope.() -> Unit {
    return { completion(result) }
}
