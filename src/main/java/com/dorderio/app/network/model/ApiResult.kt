package com.dorderio.app.network.model

/**
 * Both type parameters are contravariant, so a result can be passed where a more specific data or
 * error type is expected.
 */
sealed interface ApiResult<in D, in E> {
    val isSuccess: Boolean
        get() = this is Success<*, *>
    data class Success<D, E>(val data: D) : ApiResult<D, E> {
        override val isSuccess get() = true

        /** The same as [data]. */
        val value: D get() = data
    }
    open class Fail<D, E>(val status: Int, val errorData: E? = null) : ApiResult<D, E> {
        override val isSuccess get() = false
        /**
         * Computed once at construction: null gives an empty string, a Throwable without a message
         * also gives an empty string.
         */
        val message: String =
            when (errorData) {
                null -> ""
                is String -> errorData
                is Throwable -> errorData.message.orEmpty()
                else -> errorData.toString()
            }
    }

    /** A failed request: the name most of the code uses for [Fail]. */
    class Failure<D, E>(status: Int, errorData: E? = null) : Fail<D, E>(status, errorData)
}
