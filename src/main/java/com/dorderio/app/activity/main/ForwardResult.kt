package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResult
import org.json.JSONObject

/**
 * Passes the result on to the completion unchanged, body included.
 */
suspend fun notificationsActivityResult(completion: suspend (ApiResult<JSONObject>) -> Unit, result: ApiResult<JSONObject>) = completion(result)
