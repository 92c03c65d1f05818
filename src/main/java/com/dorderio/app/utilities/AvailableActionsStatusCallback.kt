package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResult
import org.json.JSONArray

/**
 * Drops the body, so the completion can rely on the status alone.
 */
internal suspend fun availableActionsStatusCallback(completion: suspend (ApiResult<JSONArray>)->Unit, result: ApiResult<JSONArray>) {
    // Passes on only the status, without a result
    completion(ApiResult(null, result.status))
}
