package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResult
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Passes on only the status code of the result, without its body
fun forwardStatus(completion: suspend (ApiResult<JSONObject>) -> Unit, result: ApiResult<JSONObject>): suspend CoroutineScope.() -> Unit {
    // The body is dropped as null, so the completion sees only the status code.
    return { completion(ApiResult(null, result.status)) }
}
