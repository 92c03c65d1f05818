/*
 * Ktorfit interface declaring the AI generation POST endpoints; the caller supplies the base URL,
 * which fills {base}, followed by a company-scoped route, and each request object is sent as the
 * body. Two families exist: ai-generator routes whose responses decode into typed response
 * classes, and brand routes whose responses decode as String.
 */
package com.dorderio.multiplatform.data.imageAi

import de.jensklingenberg.ktorfit.Response
import de.jensklingenberg.ktorfit.http.Body
import de.jensklingenberg.ktorfit.http.POST
import de.jensklingenberg.ktorfit.http.Path

@Suppress("unused")
interface AiService {

    @POST("{base}/api/ai-generator/companies/{companyId}/text")
    suspend fun generateText(
        @Path("base") baseUrl: String,
        @Path("companyId") companyId: Long,
        @Body textGenerationRequest: TextGenerationRequest,
    ): Response<TextGenerationResponse>


    @POST("{base}/api/ai-generator/companies/{companyId}/logo")
    suspend fun generateLogo(
        @Path("base") baseUrl: String,
        @Path("companyId") companyId: Long,
        @Body logoGenerationRequest: LogoGenerationRequest
    ): Response<GenerationResponse>

    /**
     * Brand routes reuse the LogoGenerationRequest and ImageGenerationRequest bodies of the
     * ai-generator routes but return String.
     */
    @POST("{base}/brand/companies/{companyId}/ai/logo")
    suspend fun generateBrandLogo(
        @Path("base") baseUrl: String,
        @Path("companyId") companyId: Long,
        @Body logoGenerationRequest: LogoGenerationRequest
    ): Response<String>

    @POST("{base}/brand/companies/{companyId}/ai")
    suspend fun generateBrandImage(
        @Path("base") baseUrl: String,
        @Path("companyId") companyId: Long,
        @Body imageGenerationRequest: ImageGenerationRequest
    ): Response<String>

    @POST("{base}/api/ai-generator/companies/{companyId}/image")
    suspend fun generateAiImage(
        @Path("base") baseUrl: String,
        @Path("companyId") companyId: Long,
        @Body imageGenerationRequest: ImageGenerationRequest
    ): Response<GenerationResponse>
}
