/*
 * Holds a suspend callback and its response, and delivers that exact response when invoked.
 */
package com.dorderio.app.network

class FirestarterCompletion2<T>(
    private val completion: suspend (ApiResponse<T>) -> Unit,
    private val result: ApiResponse<T>
) {
    suspend operator fun invoke() {
        completion.invoke(result)
    }
}
