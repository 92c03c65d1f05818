// Stand-in for Ktorfit's runtime (de.jensklingenberg.ktorfit:ktorfit-lib, not served here): holds the base URL, the served Ktor HttpClient that does the requests, and the response converter factories.
package de.jensklingenberg.ktorfit

import de.jensklingenberg.ktorfit.converter.Converter
import de.jensklingenberg.ktorfit.converter.TypeData
import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpResponse

class Ktorfit private constructor(
    val baseUrl: String,
    val httpClient: HttpClient,
    private val converterFactories: List<Converter.Factory>,
) {
    /** The first factory's converter for the declared return type, if any factory has one. */
    internal fun suspendResponseConverter(typeData: TypeData): Converter.SuspendResponseConverter<HttpResponse, *>? =
        converterFactories.firstNotNullOfOrNull { it.suspendResponseConverter(typeData, this) }

    class Builder {
        private var baseUrl = ""
        private var httpClient: HttpClient? = null
        private val converterFactories = mutableListOf<Converter.Factory>()

        fun baseUrl(url: String, checkUrl: Boolean = true): Builder = apply {
            if (checkUrl) {
                require(url.isEmpty() || url.endsWith("/")) { "Base URL needs to end with /" }
                require(url.isEmpty() || url.startsWith("http")) { "Expected URL scheme 'http' or 'https' was not found" }
            }
            baseUrl = url
        }

        fun httpClient(client: HttpClient): Builder = apply { httpClient = client }

        fun converterFactories(vararg factories: Converter.Factory): Builder = apply { converterFactories += factories }

        fun build(): Ktorfit = Ktorfit(baseUrl, httpClient ?: HttpClient(), converterFactories.toList())
    }
}
