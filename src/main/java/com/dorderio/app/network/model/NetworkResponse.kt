package com.dorderio.app.network.model

/**
 * The outcome of a repository call: [Success] with the parsed data, or [Failure] with the HTTP
 * status; [Error] is a failure that also carries the body the server answered with.
 */
sealed interface NetworkResponse<out T> {
    data class Success<out T>(val data: T) : NetworkResponse<T>

    open class Failure(val status: Int) : NetworkResponse<Nothing>

    class Error(val body: String?, val code: Int) : Failure(code)
}
