package com.dorderio.multiplatform.data.core.service

import de.jensklingenberg.ktorfit.Response
import io.ktor.client.statement.HttpResponse

/**
 * A service response as [RemoteDataSource.call] reads it: the decoded [body] (null for an error or
 * an empty body), the HTTP response it came from, and the raw response whose body holds the
 * server's error text.
 */
class ApiResponse<T>(
    val httpResponse: HttpResponse,
    val body: T?,
    val rawResponse: Any? = httpResponse,
) {
    /** The status line of the response, such as "404 Not Found". */
    fun errorMessage(): String = httpResponse.status.toString()

    companion object {
        /** Wraps a Ktorfit [Response] of one of the service interfaces. */
        fun <T> of(response: Response<T>): ApiResponse<T?> = ApiResponse(response.raw(), response.body(), response.raw())
    }
}
