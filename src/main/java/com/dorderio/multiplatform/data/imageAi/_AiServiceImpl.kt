/*
 * Sends five kinds of AI generation requests (text, logo, brand logo, brand image and image) as
 * suspend HTTP POST calls through Ktorfit's converter helper. Each public method builds type data
 * for its Response return type and passes suspendRequest a lambda that forwards the request
 * builder to a companion build function. That function hands off to a body setter, which sets the
 * method, fills the URL through a URL setter and attaches the request object with its declared
 * type. The only state the methods share is the Ktorfit instance, which supplies the converter
 * helper and the URL prefix.
 */
package com.dorderio.multiplatform.data.imageAi

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.request.HttpRequestBuilder
import de.jensklingenberg.ktorfit.converter.TypeData
import de.jensklingenberg.ktorfit.internal.InternalKtorfitApi
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import io.ktor.http.encodeURLPath
import io.ktor.http.takeFrom
import io.ktor.http.content.NullBody
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.Response

/**
 * Every call reads its base URL prefix from _ktorfit and converts its response through a helper
 * built from it, so this instance decides where all five endpoints resolve and how their responses
 * are decoded.
 */
@OptIn(InternalKtorfitApi::class, InternalAPI::class)
@StabilityInferred(parameters = 0)
internal class _AiServiceImpl(
    public val _ktorfit: Ktorfit
) : AiService {
  /**
   * Built once per instance and reused by every method, so conversion follows the converters
   * registered on that Ktorfit instance.
   */
  private val converterHelper: KtorfitConverterHelper = KtorfitConverterHelper(_ktorfit)

  /**
   * Posts to .../api/ai-generator/companies/{companyId}/text; the trailing !! turns a null result
   * from suspendRequest into a NullPointerException.
   */
  override suspend fun generateText(
    baseUrl: String,
    companyId: Long,
    textGenerationRequest: TextGenerationRequest,
  ): Response<TextGenerationResponse> {
    // The type info covers the whole Response<TextGenerationResponse>, which the helper uses to
    // choose how to turn the HTTP response into the returned value.
    val typeData = TypeData.createTypeData(typeInfo = typeInfo<Response<TextGenerationResponse>>())
    // Inside the lambda, this is the HttpRequestBuilder being prepared, while this@_AiServiceImpl
    // gives the companion functions access to _ktorfit.
    return converterHelper.suspendRequest(typeData) {
        _AiServiceImpl.buildApiTextRequest(
      textRequest = textGenerationRequest,
      impl = this@_AiServiceImpl,
      baseUrl = baseUrl,
      companyId = companyId,
      requestBuilder = this
    )
}!!
  }

  /**
   * Follows the same flow as generateText, but posts a LogoGenerationRequest to .../logo and
   * decodes a GenerationResponse.
   */
  override suspend fun generateLogo(
    baseUrl: String,
    companyId: Long,
    logoGenerationRequest: LogoGenerationRequest,
  ): Response<GenerationResponse> {
    val typeData = TypeData.createTypeData(typeInfo = typeInfo<Response<GenerationResponse>>())
    return converterHelper.suspendRequest(typeData) {
        _AiServiceImpl.buildApiLogoRequest(
      logoRequest = logoGenerationRequest,
      impl = this@_AiServiceImpl,
      baseUrl = baseUrl,
      companyId = companyId,
      requestBuilder = this
    )
}!!
  }

  /**
   * Shares its body type with generateLogo, but targets .../brand/companies/{companyId}/ai/logo
   * and returns the body as a plain String.
   */
  override suspend fun generateBrandLogo(
    baseUrl: String,
    companyId: Long,
    logoGenerationRequest: LogoGenerationRequest,
  ): Response<String> {
    val typeData = TypeData.createTypeData(typeInfo = typeInfo<Response<String>>())
    return converterHelper.suspendRequest(typeData) {
        _AiServiceImpl.buildBrandLogoRequest(
      logoRequest = logoGenerationRequest,
      impl = this@_AiServiceImpl,
      baseUrl = baseUrl,
      companyId = companyId,
      requestBuilder = this
    )
}!!
  }

  /**
   * Targets .../brand/companies/{companyId}/ai with no further segment and returns the body as a
   * String.
   */
  override suspend fun generateBrandImage(
    baseUrl: String,
    companyId: Long,
    imageGenerationRequest: ImageGenerationRequest,
  ): Response<String> {
    val typeData = TypeData.createTypeData(typeInfo = typeInfo<Response<String>>())
    return converterHelper.suspendRequest(typeData) {
        _AiServiceImpl.buildBrandAiImageRequest(
      imageRequest = imageGenerationRequest,
      impl = this@_AiServiceImpl,
      baseUrl = baseUrl,
      companyId = companyId,
      requestBuilder = this
    )
}!!
  }

  /**
   * Sends the same body type as generateBrandImage, but to
   * .../api/ai-generator/companies/{companyId}/image, decoding a GenerationResponse.
   */
  override suspend fun generateAiImage(
    baseUrl: String,
    companyId: Long,
    imageGenerationRequest: ImageGenerationRequest,
  ): Response<GenerationResponse> {
    val typeData = TypeData.createTypeData(typeInfo = typeInfo<Response<GenerationResponse>>())
    return converterHelper.suspendRequest(typeData) {
        _AiServiceImpl.buildApiImageRequest(
      imageRequest = imageGenerationRequest,
      impl = this@_AiServiceImpl,
      baseUrl = baseUrl,
      companyId = companyId,
      requestBuilder = this
    )
}!!
  }

  public companion object {
    // Compose stability marker
    public const val stable: Int = 8

    /**
     * Entry point for generateText; all setup happens in setApiTextBody.
     */
    private fun buildApiTextRequest(
      textRequest: TextGenerationRequest?,
      impl: _AiServiceImpl,
      baseUrl: String,
      companyId: Long,
      requestBuilder: HttpRequestBuilder,
    ) {
        _AiServiceImpl.setApiTextBody(textRequest, impl, baseUrl, companyId, requestBuilder)
    }

    private fun setApiTextBody(
      textRequest: TextGenerationRequest?,
      impl: _AiServiceImpl,
      baseUrl: String,
      companyId: Long,
      requestBuilder: HttpRequestBuilder,
    ) {
        requestBuilder.method = HttpMethod.parse("POST")
        // The url block runs on the builder's URLBuilder, so the URL setter's takeFrom overwrites
        // any URL already present.
        requestBuilder.url {
            _AiServiceImpl.setApiTextUrl(impl, baseUrl, companyId, this, it) }
        // bodyType is set in both branches so the serializer knows the declared type; a null
        // request is marked with NullBody instead of leaving the body unset.
        when (textRequest) {
            null -> {
                requestBuilder.body = NullBody
                requestBuilder.bodyType = typeInfo<TextGenerationRequest>()
            }
            else -> {
                requestBuilder.body = textRequest
                requestBuilder.bodyType = typeInfo<TextGenerationRequest>()
            }
        }
    }

    private fun setApiTextUrl(
      impl: _AiServiceImpl,
      baseUrl: String,
      companyId: Long,
      urlBuilder: URLBuilder,
      it: URLBuilder,
    ) {
        urlBuilder.takeFrom("${impl._ktorfit.baseUrl}${baseUrl.encodeURLPath()}/api/ai-generator/companies/${companyId.toString().encodeURLPath()}/text")
    }

    /**
     * Entry point for generateLogo; it only delegates to setApiLogoBody.
     */
    private fun buildApiLogoRequest(
      logoRequest: LogoGenerationRequest?,
      impl: _AiServiceImpl,
      baseUrl: String,
      companyId: Long,
      requestBuilder: HttpRequestBuilder,
    ) {
        _AiServiceImpl.setApiLogoBody(logoRequest, impl, baseUrl, companyId, requestBuilder)
    }

    /**
     * Follows the same method, URL and body steps as setApiTextBody, with LogoGenerationRequest as
     * the declared body type.
     */
    private fun setApiLogoBody(
      logoRequest: LogoGenerationRequest?,
      impl: _AiServiceImpl,
      baseUrl: String,
      companyId: Long,
      requestBuilder: HttpRequestBuilder,
    ) {
        requestBuilder.method = HttpMethod.parse("POST")
        requestBuilder.url {
            _AiServiceImpl.setApiLogoUrl(impl, baseUrl, companyId, this, it) }
        when (logoRequest) {
            null -> {
                requestBuilder.body = NullBody
                requestBuilder.bodyType = typeInfo<LogoGenerationRequest>()
            }
            else -> {
                requestBuilder.body = logoRequest
                requestBuilder.bodyType = typeInfo<LogoGenerationRequest>()
            }
        }
    }

    private fun setApiLogoUrl(
      impl: _AiServiceImpl,
      baseUrl: String,
      companyId: Long,
      urlBuilder: URLBuilder,
      it: URLBuilder,
    ) {
        // Uses the same prefix and encoding as the text URL, with "logo" as the last segment.
        urlBuilder.takeFrom("${impl._ktorfit.baseUrl}${baseUrl.encodeURLPath()}/api/ai-generator/companies/${companyId.toString().encodeURLPath()}/logo")
    }

    /**
     * Entry point for generateBrandLogo; it only delegates to setBrandLogoBody.
     */
    private fun buildBrandLogoRequest(
      logoRequest: LogoGenerationRequest?,
      impl: _AiServiceImpl,
      baseUrl: String,
      companyId: Long,
      requestBuilder: HttpRequestBuilder,
    ) {
        _AiServiceImpl.setBrandLogoBody(logoRequest, impl, baseUrl, companyId, requestBuilder)
    }

    /**
     * Repeats setApiLogoBody step for step; only the URL setter differs.
     */
    private fun setBrandLogoBody(
      logoRequest: LogoGenerationRequest?,
      impl: _AiServiceImpl,
      baseUrl: String,
      companyId: Long,
      requestBuilder: HttpRequestBuilder,
    ) {
        requestBuilder.method = HttpMethod.parse("POST")
        requestBuilder.url {
            _AiServiceImpl.setBrandLogoUrl(impl, baseUrl, companyId, this, it) }
        when (logoRequest) {
            null -> {
                requestBuilder.body = NullBody
                requestBuilder.bodyType = typeInfo<LogoGenerationRequest>()
            }
            else -> {
                requestBuilder.body = logoRequest
                requestBuilder.bodyType = typeInfo<LogoGenerationRequest>()
            }
        }
    }

    private fun setBrandLogoUrl(
      impl: _AiServiceImpl,
      baseUrl: String,
      companyId: Long,
      urlBuilder: URLBuilder,
      it: URLBuilder,
    ) {
        // The brand family puts "ai/logo" after the company id instead of under /api/ai-generator,
        // so it resolves to a separate resource from setApiLogoUrl.
        urlBuilder.takeFrom("${impl._ktorfit.baseUrl}${baseUrl.encodeURLPath()}/brand/companies/${companyId.toString().encodeURLPath()}/ai/logo")
    }

    /**
     * Entry point for generateBrandImage; it only delegates to setBrandAiImageBody.
     */
    private fun buildBrandAiImageRequest(
      imageRequest: ImageGenerationRequest?,
      impl: _AiServiceImpl,
      baseUrl: String,
      companyId: Long,
      requestBuilder: HttpRequestBuilder,
    ) {
        _AiServiceImpl.setBrandAiImageBody(imageRequest, impl, baseUrl, companyId, requestBuilder)
    }

    /**
     * Sets POST, the brand AI URL and an ImageGenerationRequest body, with NullBody standing in
     * for a null request.
     */
    private fun setBrandAiImageBody(
      imageRequest: ImageGenerationRequest?,
      impl: _AiServiceImpl,
      baseUrl: String,
      companyId: Long,
      requestBuilder: HttpRequestBuilder,
    ) {
        requestBuilder.method = HttpMethod.parse("POST")
        requestBuilder.url {
            _AiServiceImpl.setBrandAiUrl(impl, baseUrl, companyId, this, it) }
        when (imageRequest) {
            null -> {
                requestBuilder.body = NullBody
                requestBuilder.bodyType = typeInfo<ImageGenerationRequest>()
            }
            else -> {
                requestBuilder.body = imageRequest
                requestBuilder.bodyType = typeInfo<ImageGenerationRequest>()
            }
        }
    }

    private fun setBrandAiUrl(
      impl: _AiServiceImpl,
      baseUrl: String,
      companyId: Long,
      urlBuilder: URLBuilder,
      it: URLBuilder,
    ) {
        // Ends right after "/ai"; with companyId 7 the path tail is /brand/companies/7/ai, which
        // is a prefix of the brand logo path.
        urlBuilder.takeFrom("${impl._ktorfit.baseUrl}${baseUrl.encodeURLPath()}/brand/companies/${companyId.toString().encodeURLPath()}/ai")
    }

    /**
     * Entry point for generateAiImage; it only delegates to setApiImageBody.
     */
    private fun buildApiImageRequest(
      imageRequest: ImageGenerationRequest?,
      impl: _AiServiceImpl,
      baseUrl: String,
      companyId: Long,
      requestBuilder: HttpRequestBuilder,
    ) {
        _AiServiceImpl.setApiImageBody(imageRequest, impl, baseUrl, companyId, requestBuilder)
    }

    /**
     * Follows the same steps as setBrandAiImageBody, differing only in the URL setter it calls.
     */
    private fun setApiImageBody(
      imageRequest: ImageGenerationRequest?,
      impl: _AiServiceImpl,
      baseUrl: String,
      companyId: Long,
      requestBuilder: HttpRequestBuilder,
    ) {
        requestBuilder.method = HttpMethod.parse("POST")
        requestBuilder.url {
            _AiServiceImpl.setApiImageUrl(impl, baseUrl, companyId, this, it) }
        when (imageRequest) {
            null -> {
                requestBuilder.body = NullBody
                requestBuilder.bodyType = typeInfo<ImageGenerationRequest>()
            }
            else -> {
                requestBuilder.body = imageRequest
                requestBuilder.bodyType = typeInfo<ImageGenerationRequest>()
            }
        }
    }

    /**
     * The "it" parameter is not read; only urlBuilder is written.
     */
    private fun setApiImageUrl(
      impl: _AiServiceImpl,
      baseUrl: String,
      companyId: Long,
      urlBuilder: URLBuilder,
      it: URLBuilder,
    ) {
        // Uses the same prefix and encoding as the other api URLs, with "image" as the last
        // segment; a Long id such as 42 encodes to "42" unchanged.
        urlBuilder.takeFrom("${impl._ktorfit.baseUrl}${baseUrl.encodeURLPath()}/api/ai-generator/companies/${companyId.toString().encodeURLPath()}/image")
    }
  }
}
