package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResult
import org.json.JSONObject

// Forwards only the status, without the result body
internal suspend fun requestOrderStatusForward(
    completion: suspend (result: ApiResult<JSONObject>) -> Unit,
    result: ApiResult<JSONObject>
) =
    completion(ApiResult(null, result.status))
