/*
 * Passes an API result unchanged to a suspending completion callback.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.network.ApiResult
import org.json.JSONObject

suspend fun forwardResult(
    completion: suspend (ApiResult<JSONObject>) -> Unit,
    result: ApiResult<JSONObject>
) = completion(result)
