package com.dorderio.multiplatform.data.core.service

/**
 * Outcome of a backend call made through [RemoteDataSource.call]: the decoded body, an HTTP error
 * with its status code and message, or a failure before any response arrived.
 */
sealed interface ApiResult<out T>

class ApiSuccess<out T>(val data: T) : ApiResult<T>

/** The server answered with a non-success status (or a success status without a body). */
class ApiError(val code: Int, val message: String?) : ApiResult<Nothing>

/** The request did not complete, for example for a network error; [throwable] says why. */
class ApiFailure(val throwable: Throwable) : ApiResult<Nothing>
