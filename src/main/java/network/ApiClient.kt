package network

import com.dorderio.app.utilities.token
import com.dorderio.app.utilities.userHash
import com.dorderio.app.utilities.userToken
import de.jensklingenberg.ktorfit.Ktorfit
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * The client the AI services send their requests with. Each request names its own base URL, so the client has
 * none; every request carries the signed-in user's token, bodies and answers are JSON, and answers come back as
 * the services' result types.
 */
fun createApiClient(): Ktorfit = Ktorfit.Builder()
    .httpClient(HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(Json { ignoreUnknownKeys = true; explicitNulls = false })
        }
        defaultRequest {
            header(HttpHeaders.Authorization, token?.let { "Bearer $it" } ?: okhttp3.Credentials.basic(userToken, userHash))
            contentType(ContentType.Application.Json)
        }
    })
    .build()
