/*
 * Holds an ApiResult and hands it to the stored suspend completion when invoked.
 */
package com.dorderio.app.activity

import com.dorderio.app.network.ApiResult
import org.json.JSONObject

class FirestarterResultAction(
    private val completion: suspend (ApiResult<JSONObject>) -> Unit,
    private val result: ApiResult<JSONObject>
) {
    suspend operator fun invoke() {
        completion(result)
    }
}
