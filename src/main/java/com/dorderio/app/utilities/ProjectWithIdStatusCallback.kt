package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResult
import org.json.JSONObject

/**
 * Drops the body, so the completion can rely on the status alone.
 */
internal suspend fun projectWithIdStatusCallback(completion: suspend (ApiResult<JSONObject>)->Unit, result: ApiResult<JSONObject>) {
    // Passes on only the status, without a result
    completion(ApiResult(null, result.status))
}
