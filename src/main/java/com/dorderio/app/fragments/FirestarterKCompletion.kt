/*
 * Lets a suspend handler of JSON responses be called as an extension, passing the result straight
 * through.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

internal suspend inline fun (suspend (ApiResponse<JSONObject>) -> Unit).firestarterKCompletion(result: ApiResponse<JSONObject>): Unit = invoke(result)
