/*
 * Builds the request bodies for the AI endpoints, sends each through AiService inside
 * RemoteDataSource.call on the given dispatcher and returns an ApiResult. Image and logo calls
 * pick their endpoint from the base URL. The ai-generator answers are then narrowed by toUrl, so
 * both routes give an ApiResult<String>.
 */
package com.dorderio.multiplatform.data.imageAi

import com.dorderio.multiplatform.data.core.service.ApiError
import com.dorderio.multiplatform.data.core.service.ApiFailure
import com.dorderio.multiplatform.data.core.service.ApiResponse
import com.dorderio.multiplatform.data.core.service.ApiResult
import com.dorderio.multiplatform.data.core.service.ApiSuccess
import com.dorderio.multiplatform.data.core.service.RemoteDataSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The AI generation calls of [AiService], each turned into an [ApiResult]. The AI host
 * ("https://ai.") answers on the ai-generator routes with a [GenerationResponse]; any other host
 * answers on the brand routes with the image URL as the plain body.
 */
class AiRemoteDataSource(
    private val aiService: AiService,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : RemoteDataSource(ioDispatcher) {

    /**
     * Asks for an example prompt; the arguments go into TextGenerationRequest in order, and the
     * nullable ones may stay null.
     */
    suspend fun generateExampleQuery(
        baseUrl: String,
        companyId: Long,
        language: String,
        type: String,
        companyName: String?,
        industryName: String?,
        artStyleId: String?,
        color: String?,
        originalQuery: String?,
    ): ApiResult<TextGenerationResponse> = call {
        // Wrapped so that call sees the decoded body and the HTTP status together.
        ApiResponse.of(
            aiService.generateText(
                baseUrl, companyId,
                TextGenerationRequest(language, type, companyName, industryName, artStyleId, color, originalQuery)
            )
        )
    }

    /** The URL of the generated image. */
    suspend fun generateImage(
        baseUrl: String,
        companyId: Long,
        prompt: String,
        artStyleId: String?,
        size: String?,
        format: String,
    ): ApiResult<String> {
        val request = ImageGenerationRequest(prompt, artStyleId, size, format)
        // A plain substring test: a base URL with http instead of https takes the brand route.
        return if (baseUrl.contains("https://ai."))
            // toUrl runs on the finished result, so an ApiError or ApiFailure never reaches the
            // url field.
            call { ApiResponse.of(aiService.generateAiImage(baseUrl, companyId, request)) }.toUrl()
        else
            call { ApiResponse.of(aiService.generateBrandImage(baseUrl, companyId, request)) }
    }

    /** The URL of the generated logo. */
    suspend fun generateLogo(
        baseUrl: String,
        companyId: Long,
        colour: String?,
        companyName: String?,
        industryName: String,
        prompt: String,
        artStyleId: String?,
        includeCompanyName: Boolean,
    ): ApiResult<String> {
        // The colour argument fills the request's color field.
        val request = LogoGenerationRequest(colour, companyName, industryName, prompt, artStyleId, includeCompanyName)
        // Same endpoint choice as generateImage.
        return if (baseUrl.contains("https://ai."))
            call { ApiResponse.of(aiService.generateLogo(baseUrl, companyId, request)) }.toUrl()
        else
            call { ApiResponse.of(aiService.generateBrandLogo(baseUrl, companyId, request)) }
    }

    /**
     * A success keeps only its url. Errors and failures pass through unchanged, since
     * ApiResult<Nothing> fits any type.
     */
    private fun ApiResult<GenerationResponse>.toUrl(): ApiResult<String> = when (this) {
        is ApiSuccess -> ApiSuccess(data.url)
        is ApiError -> this
        is ApiFailure -> this
    }
}
