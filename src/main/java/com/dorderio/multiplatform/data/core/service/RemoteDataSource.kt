/*
 * Turns a request into an ApiResult on ioDispatcher. A thrown exception becomes ApiFailure, and a
 * success status with a body becomes ApiSuccess. Anything else becomes ApiError, which carries the
 * status code and the best available message.
 */
package com.dorderio.multiplatform.data.core.service

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import com.dorderio.multiplatform.data.core.util.logThrowable
import java.util.concurrent.CancellationException

abstract class RemoteDataSource(
  val ioDispatcher: CoroutineDispatcher,
) {

  suspend inline fun <reified T> call(crossinline execute: suspend () -> ApiResponse<T?>): ApiResult<T> = withContext(ioDispatcher) {
      val response = try {
        execute()
      } catch (t: Throwable) {
        if (t is CancellationException)
          throw t
        5.logThrowable(t)
        return@withContext ApiFailure(t)
      }

      // A success status with a null body still counts as an error, so a 200 with no body gives
      // ApiError(200, ...).
      if (response.httpResponse.status.isSuccess() && response.body != null)
        ApiSuccess(response.body)
      else {
        // Prefer the error field of the response body, then the raw response text
        val errorMessage = try {
          (response.rawResponse as? HttpResponse)?.let {
            // If decoding the body as ErrorResponse throws, the message becomes null and
            // response.errorMessage() is used instead.
            val error: ErrorResponse = it.call.body()
            error.message
          }
          ?: response.rawResponse?.toString()
        } catch (t: Throwable) {
          if (t is CancellationException)
            throw t
          5.logThrowable(t)
          null
        }

        ApiError(response.httpResponse.status.value, errorMessage ?: response.errorMessage())
      }
  }

}
