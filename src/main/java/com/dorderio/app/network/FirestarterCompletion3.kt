/*
 * Holds a suspend callback and a response; invoking it passes on only the response's status, with
 * null as the first ApiResponse argument.
 */
package com.dorderio.app.network

class FirestarterCompletion3<T>(
    private val completion: suspend (ApiResponse<T>) -> Unit,
    private val result: ApiResponse<T>,
) {
    suspend operator fun invoke() {
        completion.invoke(ApiResponse(null, result.status))
    }
    
}
