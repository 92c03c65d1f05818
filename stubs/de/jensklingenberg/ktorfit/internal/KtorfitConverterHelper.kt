// Stand-in for Ktorfit's KtorfitConverterHelper (de.jensklingenberg.ktorfit:ktorfit-lib, not served here): runs a generated service call on the served Ktor client and converts the response to the declared return type.
package de.jensklingenberg.ktorfit.internal

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.Response
import de.jensklingenberg.ktorfit.converter.KtorfitResult
import de.jensklingenberg.ktorfit.converter.TypeData
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException

@InternalKtorfitApi
class KtorfitConverterHelper(private val ktorfit: Ktorfit) {

    /**
     * A converter factory that takes the return type gets the request's outcome, failures included. Otherwise a
     * [Response] holds the decoded body (or the error text), an [HttpResponse] is returned as is, and any other type is
     * decoded from the body; failures are thrown.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun <ReturnType> suspendRequest(typeData: TypeData, requestBuilder: HttpRequestBuilder.() -> Unit): ReturnType? {
        ktorfit.suspendResponseConverter(typeData)?.let { converter ->
            val result = try {
                KtorfitResult.Success(ktorfit.httpClient.request { requestBuilder() })
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                KtorfitResult.Failure(t)
            }
            return converter.convert(result) as ReturnType?
        }

        val response = ktorfit.httpClient.request { requestBuilder() }

        return when (typeData.typeInfo.type) {
            Response::class -> {
                val bodyType = typeData.typeArgs.firstOrNull()
                if (response.status.isSuccess())
                    Response.success(bodyType?.let { response.call.body(it.typeInfo) }, response)
                else
                    Response.error<Any?>(response.bodyAsText(), response)
            }
            HttpResponse::class -> response
            else -> response.call.body(typeData.typeInfo)
        } as ReturnType?
    }
}
