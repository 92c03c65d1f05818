/*
 * Supplies a Ktorfit converter factory that declines every non-suspend return type and, for
 * suspend calls, returns the response body deserialized to the requested type or rethrows a
 * failure's throwable.
 */
package app.ktorfit

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.converter.Converter
import de.jensklingenberg.ktorfit.converter.KtorfitResult
import de.jensklingenberg.ktorfit.converter.TypeData
import io.ktor.client.statement.HttpResponse

class ResponseCallAdapterFactory : Converter.Factory {

    /**
     * Returning null means this factory offers no converter for non-suspend calls of any type.
     */
    override fun responseConverter(typeData: TypeData, ktorfit: Ktorfit): Converter.ResponseConverter<HttpResponse, *>? {
        return null
    }

    /**
     * Returns a converter for every type, with no check on typeData.
     */
    override fun suspendResponseConverter(typeData: TypeData, ktorfit: Ktorfit): Converter.SuspendResponseConverter<HttpResponse, *> {
        return ResponseCallAdapter(typeData)
    }

    class ResponseCallAdapter(val typeData: TypeData) : Converter.SuspendResponseConverter<HttpResponse, Any?> {

        /**
         * A Failure is always rethrown, even for nullable types; a Success reads the body using
         * typeData.typeInfo.
         */
        override suspend fun convert(result: KtorfitResult): Any? {
            return when (result) {
                is KtorfitResult.Failure -> throw result.throwable
                is KtorfitResult.Success -> result.response.call.body(typeData.typeInfo)
            }
        }
    }
}
