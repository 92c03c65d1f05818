package com.dorderio.multiplatform.data.imageAi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Bodies of the AI generation endpoints of AiService. The JSON keys are the ones the view models
// use for the same requests (name, industry, description, packIdentifier, ...).

/** Asks for an example description (prompt) for a logo or image of the given brand. */
@Serializable
data class TextGenerationRequest(
    val language: String,
    val type: String,
    @SerialName("name") val companyName: String? = null,
    @SerialName("industry") val industryName: String? = null,
    @SerialName("packIdentifier") val artStyleId: String? = null,
    val color: String? = null,
    @SerialName("description") val originalQuery: String? = null,
)

/** The generated example description. */
@Serializable
data class TextGenerationResponse(
    val prompt: String,
)

@Serializable
data class LogoGenerationRequest(
    val color: String? = null,
    @SerialName("name") val companyName: String? = null,
    @SerialName("industry") val industryName: String,
    @SerialName("description") val prompt: String,
    @SerialName("packIdentifier") val artStyleId: String? = null,
    @SerialName("includeName") val includeCompanyName: Boolean,
)

@Serializable
data class ImageGenerationRequest(
    val prompt: String,
    @SerialName("packIdentifier") val artStyleId: String? = null,
    /** The size as "WIDTHxHEIGHT", see AspectRatio.toSizeString. */
    val size: String? = null,
    val format: String,
)

/** Where the generated image can be fetched. */
@Serializable
data class GenerationResponse(
    val url: String,
)
