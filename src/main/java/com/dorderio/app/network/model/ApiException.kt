/*
 * Exception carrying a failure's cause, request parameters, response and reason.
 */
package com.dorderio.app.network.model

import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

class ApiException(cause: Throwable, val requestParams: JSONObject?, val response: ApiResponse<Any>, val reason: String = "android_error") : Exception(cause)
