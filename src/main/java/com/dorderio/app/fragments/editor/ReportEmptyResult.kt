/*
 * Calls the completion with a new result that keeps the original status but has no payload.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.network.ApiResult
import org.json.JSONObject

suspend fun reportEmptyResult(completion: suspend (ApiResult<JSONObject>) -> Unit, result: ApiResult<JSONObject>) {
    completion(ApiResult<JSONObject>(null, result.status))
}
