/*
 * Passes the whole result, both body and status, unchanged to the completion callback.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResult
import org.json.JSONObject

internal suspend fun requestOrderResultForward(
    completion: suspend (result: ApiResult<JSONObject>) -> Unit,
    result: ApiResult<JSONObject>
) =
    completion(result)
