package com.dorderio.multiplatform.data.core.account.interceptor

import io.ktor.http.HttpStatusCode.Companion.Forbidden
import io.ktor.http.HttpStatusCode.Companion.Unauthorized
import io.ktor.util.date.getTimeMillis
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.dorderio.multiplatform.data.core.service.ApiError
import com.dorderio.multiplatform.data.core.service.ApiResult

class TokenExpiredHandler(
  private val silentLogin: suspend (timeBeforeAuthorization: Long?, endpoint: String, method: String) -> Boolean,
  private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {

  /**
   * Handle an expired token and allow another attempt if necessary.
   *
   * @param baseUrl Base URL of the API the request was sent to.
   * @param endpoint URL of the request.
   * @param method HTTP method of the request.
   * @param call The network request, repeated once after a successful silent login.
   *
   * @return The value returned by [call].
   */
  suspend operator fun <R> invoke(
    baseUrl: String,
    endpoint: String,
    method: String,
    call: suspend () -> ApiResult<R>
  ): ApiResult<R> = withContext(dispatcher) {
    // Taken before the first call so the silent login can tell whether the token was already
    // refreshed after this request began.
    val timeBeforeAuthorization = getTimeMillis()
    call().let {
      if (it !is ApiError)
        return@withContext it

      // Any 403 counts as an expired token; a 401 counts only on ".fluer." hosts with one of these
      // messages.
      val invalidToken = it.code == Forbidden.value ||
        (baseUrl.contains(".fluer.") && it.code == Unauthorized.value &&
          (it.message?.contains("Invalid token", true) == true ||
            it.message?.contains("JWT Token", true) == true ||
            it.message?.contains("Expired token", true) == true)
          )

      if (!invalidToken)
        return@withContext it
      // This AI host answers "not enough tokens" for a lack of credit, not for authorisation, so
      // no login is tried.
      if (baseUrl.startsWith("https://ai.") && it.message == "not enough tokens")
        return@withContext it
      // If the silent login fails, the first error is returned and the call is not repeated.
      if (!silentLogin(timeBeforeAuthorization, endpoint, method))
        return@withContext it
    }

    // Reached only after a successful silent login; the call is repeated once.
    return@withContext call()
  }

}
