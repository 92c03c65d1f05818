/*
 * Calls completion with a new response holding null and result's status.
 */
package com.dorderio.app

import com.dorderio.app.network.ApiResponse

suspend fun signInWithFirestarterK3(completion: suspend (ApiResponse<*>) -> Unit, result: ApiResponse<*>) = completion(ApiResponse<String?>(null, result.status))
