/*
 * Forwards a JSONArray API result unchanged, payload and status kept, to a suspending completion.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResult
import org.json.JSONArray

internal suspend fun availableActionsResultCallback(completion: suspend (ApiResult<JSONArray>)->Unit, result: ApiResult<JSONArray>) {
    completion(result)
}
