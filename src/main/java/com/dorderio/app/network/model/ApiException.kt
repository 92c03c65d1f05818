package com.dorderio.app.network.model

import com.dorderio.app.network.Result
import org.json.JSONObject

/**
 * Reason defaults to "android_error" when the caller supplies none.
 */
class ApiException(cause: Throwable, val requestParams: JSONObject?, val response: Result<Any>, val reason: String = "android_error") : Exception(cause)
