package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResult
import org.json.JSONObject

/**
 * Drops the body and forwards only the status, so completion always sees a null result.
 */
suspend fun notificationsActivityStatus(completion: suspend (ApiResult<JSONObject>) -> Unit, result: ApiResult<JSONObject>) =
        completion(ApiResult(null, result.status))
