/*
 * Forwards a JSONObject API result unchanged, payload and status kept, to a suspending completion.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResult
import org.json.JSONObject

internal suspend fun projectWithIdResultCallback(completion: suspend (ApiResult<JSONObject>)->Unit, result: ApiResult<JSONObject>) {
    completion(result)
}
