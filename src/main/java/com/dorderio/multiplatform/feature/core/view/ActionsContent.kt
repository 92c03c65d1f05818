/*
 * Chooses which group of action buttons the generation screen shows, using flags fixed when the
 * instance is built. GenerationScreenContent builds a fresh instance on each recomposition of its
 * animated area. It then calls renderContent inside an AnimatedContentScope, so every button
 * helper runs with that scope as its receiver.
 */
package com.dorderio.multiplatform.feature.core.view

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import com.dorderio.multiplatform.feature.imageAi.vm.GenerationViewState
import com.dorderio.multiplatform.feature.imageAi.vm.ImageAiGenerationViewModel

/**
 * Action buttons area.
 *
 * State machine:
 *   processing
 *       → generationProcessActions()
 *   !failed && hasResult
 *       → generationResultActions()
 *   retryVisible
 *       → retryButton()
 *   otherwise
 *       → nothing
 */
internal class ActionsContent(
    private val processing: Boolean,
    private val state: GenerationViewState,
    private val restartEnabled: Boolean,
    private val failed: Boolean,
    private val hasResult: Boolean,
    private val viewModel: ImageAiGenerationViewModel,
    private val showExtraTip: Boolean,
    private val showReportButton: Boolean,
    private val resultImageUrl: String,
    private val retryVisible: Boolean,
    private val retryFromStart: Boolean,
) {
    @Composable
    fun AnimatedContentScope.renderContent(isTarget: Boolean) {
        // Branches are tried top to bottom, so processing wins over a ready result, and a failed
        // run with a result falls through to retry. For example, processing=false, failed=true,
        // hasResult=true and retryVisible=true shows retryButton.
        when {
            // Still processing
            processing -> {
                generationProcessActions(
                    showExtraTip = state.showExtraTip,
                    restartEnabled = restartEnabled,
                )
            }
            // Result is ready
            !failed && hasResult -> {
                generationResultActions(
                    viewModel = viewModel,
                    showExtraTip = showExtraTip,
                    showReportButton = showReportButton,
                    resultImageUrl = resultImageUrl,
                )
            }
            // Fallback shown → retry
            retryVisible -> {
                // retryFromStart carries imageState.retried from the caller.
                retryButton(
                    viewModel = viewModel,
                    retryFromStart = retryFromStart,
                )
            }
            else -> {}
        }
    }
}
