/*
 * Provides a Ktorfit converter factory that handles nullable return types more leniently. For a
 * failed suspend call, a nullable type yields null instead of throwing. For a non-suspend call, a
 * nullable type gets a converter whose result is always null. Non-nullable types get the failure
 * rethrown, and successful calls deserialize the body to the requested type.
 */
package app.ktorfit

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.converter.Converter
import de.jensklingenberg.ktorfit.converter.KtorfitResult
import de.jensklingenberg.ktorfit.converter.TypeData
import io.ktor.client.statement.HttpResponse

class SuspendResponseConverterFactory : Converter.Factory {

    override fun responseConverter(typeData: TypeData, ktorfit: Ktorfit): Converter.ResponseConverter<HttpResponse, *>? {
        // Only nullable types get a converter here; every other type gets null.
        if (typeData.isNullable) {
            return SuspendResponseConverter()
        }

        return null
    }

    override fun suspendResponseConverter(typeData: TypeData, ktorfit: Ktorfit): Converter.SuspendResponseConverter<HttpResponse, *> {
        return SuspendResponseCallAdapter(typeData)
    }

    class SuspendResponseConverter : Converter.ResponseConverter<HttpResponse, Any?> {

        override fun convert(getResponse: suspend () -> HttpResponse): Any? = null
    }

    class SuspendResponseCallAdapter(val typeData: TypeData) : Converter.SuspendResponseConverter<HttpResponse, Any?> {

        override suspend fun convert(result: KtorfitResult): Any? {
            return when (result) {
                is KtorfitResult.Failure -> {
                    // For example, a nullable return type turns any failure into null, while a
                    // non-nullable one rethrows the throwable.
                    if (typeData.isNullable) null else throw result.throwable
                }
                is KtorfitResult.Success -> {
                    result.response.call.body(typeData.typeInfo)
                }
            }
        }
    }
}
