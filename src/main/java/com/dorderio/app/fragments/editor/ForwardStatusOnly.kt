/*
 * Calls the completion with a new result that keeps the status but has a null payload.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.network.ApiResult
import org.json.JSONObject

suspend fun forwardStatusOnly(
    completion: suspend (ApiResult<JSONObject>) -> Unit,
    result: ApiResult<JSONObject>
) = completion(ApiResult<JSONObject>(null, result.status))
