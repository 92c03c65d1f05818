/*
 * Holds one immutable snapshot of screen state: text inputs with a length limit, chosen color and
 * art style, an alert, screen and button flags, and the resulting image URLs.
 */
package com.dorderio.multiplatform.feature.logoAi.vm

import androidx.compose.ui.graphics.Color
import com.dorderio.multiplatform.feature.core.model.AiAlert as Alert
import app.ai.config.ArtStyle

/**
 * Defaults give the starting state: empty inputs, generate button disabled, company name included,
 * locked true; copy() changes single fields and keeps the rest.
 */
data class LogoAiViewState(
    val descriptionInput: String = "",
    val companyNameInput: String = "",
    val color: Color? = null,
    val inputLimit: Int = 980,
    val artStyle: ArtStyle? = null,
    val alert: Alert? = null,
    val industry: String = "",
    val isUploadScreenOpen: Boolean = false,
    val isGenerateButtonEnabled: Boolean = false,
    val isGenerationScreenOpen: Boolean = false,
    val imageUrl: String? = null,
    val thumbUrl: String? = null,
    val includeCompanyName: Boolean = true,
    val isAiResponseReported: Boolean = false,
    val locked: Boolean = true,
    val usageLocked: Boolean = false
)
