/*
 * Immutable Compose state holding the request text, optional result and thumbnail URLs, an
 * optional alert and two visibility flags.
 */
package com.dorderio.multiplatform.feature.imageAi.vm

import androidx.compose.runtime.Immutable
import com.dorderio.multiplatform.feature.core.model.AiAlert

@Immutable
data class GenerationViewState(
    val showExtraTip: Boolean = false,
    val resultImageUrl: String? = null,
    val resultThumbUrl: String? = null,
    val alert: AiAlert? = null,
    val showReportButton: Boolean = false,
    val request: String = ""
)
