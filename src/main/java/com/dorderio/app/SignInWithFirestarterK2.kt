/*
 * Passes the given response unchanged to the completion callback.
 */
package com.dorderio.app

import com.dorderio.app.network.ApiResponse

suspend fun signInWithFirestarterK2(completion: suspend (ApiResponse<*>) -> Unit, result: ApiResponse<*>) = completion(result)
