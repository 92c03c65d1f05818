// Stand-in for Ktorfit's converter API (de.jensklingenberg.ktorfit:ktorfit-lib, not served here).
package de.jensklingenberg.ktorfit.converter

import de.jensklingenberg.ktorfit.Ktorfit
import io.ktor.client.statement.HttpResponse

interface Converter {

    interface ResponseConverter<F, T> : Converter {
        fun convert(getResponse: suspend () -> F): T
    }

    interface SuspendResponseConverter<F, T> : Converter {
        suspend fun convert(result: KtorfitResult): T
    }

    /**
     * Ktorfit's Factory also has requestParameterConverter, which this stub lacks.
     */
    interface Factory {
        fun responseConverter(typeData: TypeData, ktorfit: Ktorfit): ResponseConverter<HttpResponse, *>? = null

        fun suspendResponseConverter(typeData: TypeData, ktorfit: Ktorfit): SuspendResponseConverter<HttpResponse, *>? = null
    }
}

sealed class KtorfitResult {
    class Success(val response: HttpResponse) : KtorfitResult()

    class Failure(val throwable: Throwable) : KtorfitResult()
}
