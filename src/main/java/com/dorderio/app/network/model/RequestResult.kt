package com.dorderio.app.network.model

/**
 * The outcome of a call whose result is kept for later readers: [Success] with its data, or a
 * [Failure] with a message to show (empty when there is none).
 */
sealed interface RequestResult<out T> {
    data class Success<out T>(val data: T) : RequestResult<T>

    sealed interface Failure : RequestResult<Nothing> {
        val message: String
    }

    data class Error(val status: Int, override val message: String) : Failure
}
