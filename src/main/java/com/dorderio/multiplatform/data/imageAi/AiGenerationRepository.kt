/*
 * Sends AI text, image and logo generation requests through the remote data source, wrapping each
 * call in tokenExpiredHandler together with the base URL, the relative endpoint path and the HTTP
 * method. For images and logos the path given to the handler is chosen from the base URL.
 */
package com.dorderio.multiplatform.data.imageAi

import com.dorderio.multiplatform.data.core.account.interceptor.TokenExpiredHandler
import com.dorderio.multiplatform.data.core.service.ApiResult

class AiGenerationRepository(
    private val remoteDataSource: AiRemoteDataSource,
    private val tokenExpiredHandler: TokenExpiredHandler
) {

    suspend fun generateExampleQuery(
        baseUrl: String,
        companyId: Long,
        language: String,
        companyName: String?,
        industryName: String?,
        artStyleId: String?,
        color: String?,
        originalQuery: String?
    ) = tokenExpiredHandler(baseUrl,"api/ai-generator/companies/$companyId/text","POST"){
        // Passes the fixed type "logo", so every example query from this method is requested for
        // that type.
        remoteDataSource.generateExampleQuery(baseUrl, companyId, language,"logo", companyName,industryName, artStyleId, color, originalQuery)
    }

    suspend fun generateImage(
        baseUrl: String,
        companyId: Long,
        prompt: String,
        artStyleId: String?,
        size: String?,
        format: String
    ): ApiResult<String> {
        return tokenExpiredHandler(baseUrl, if(baseUrl.contains("https://ai.")){
            "api/ai-generator/companies/$companyId/image"
        }else{
            "brand/companies/$companyId/ai"
        },"POST") {
            remoteDataSource.generateImage(baseUrl, companyId, prompt, artStyleId, size, format)
        }
    }

    suspend fun generateLogo(
        baseUrl: String,
        companyId: Long,
        colour: String?,
        companyName: String?,
        industryName: String,
        prompt: String,
        artStyleId: String?,
        includeCompanyName: Boolean
    ): ApiResult<String> {
        // Same host test as generateImage: logo requests use either the ai-generator logo path or
        // the brand ai/logo path.
        return tokenExpiredHandler(baseUrl,if(baseUrl.contains("https://ai.")){
            "api/ai-generator/companies/$companyId/logo"
        }else{
            "brand/companies/$companyId/ai/logo"
        },"POST") {
            remoteDataSource.generateLogo(
                baseUrl,
                companyId,
                colour,
                companyName,
                industryName,
                prompt,
                artStyleId,
                includeCompanyName
            )
        }
    }
}
