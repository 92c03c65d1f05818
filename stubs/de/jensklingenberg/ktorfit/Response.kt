// Stand-in for Ktorfit's Response (de.jensklingenberg.ktorfit:ktorfit-lib, not served here): a decoded body or error body with the raw Ktor response.
package de.jensklingenberg.ktorfit

import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

class Response<T> private constructor(
    private val rawResponse: HttpResponse,
    private val body: T?,
    private val errorBody: Any?,
) {
    val status: HttpStatusCode get() = rawResponse.status

    val code: Int get() = rawResponse.status.value

    val isSuccessful: Boolean get() = rawResponse.status.isSuccess()

    fun raw(): HttpResponse = rawResponse

    fun body(): T? = body

    fun errorBody(): Any? = errorBody

    companion object {
        fun <T> success(body: T?, rawResponse: HttpResponse): Response<T> = Response(rawResponse, body, null)

        fun <T> error(body: Any?, rawResponse: HttpResponse): Response<T> = Response(rawResponse, null, body)
    }
}
