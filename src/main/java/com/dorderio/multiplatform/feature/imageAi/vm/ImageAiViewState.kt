package com.dorderio.multiplatform.feature.imageAi.vm

import com.dorderio.multiplatform.feature.core.model.AiAlert
import app.ai.config.ArtStyle
import app.ai.config.AspectRatio
import app.ai.config.OptionCatalog

/**
 * State of the AI text-to-image builder
 */
data class ImageAiViewState(
    val textInput: String = "",
    val inputLimit: Int = 980,
    val aspectRatio: AspectRatio = OptionCatalog.aspectRatios.first(),
    val artStyle: ArtStyle? = null,
    val alert: AiAlert? = null,
    val isGenerateButtonEnabled: Boolean = false,
    val isGenerationScreenOpen: Boolean = false,
    val isAiResponseReported: Boolean = false,
    val locked: Boolean = true
)
