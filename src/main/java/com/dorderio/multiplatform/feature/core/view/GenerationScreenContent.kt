package com.dorderio.multiplatform.feature.core.view

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.platform.isLandscape
import com.dorderio.multiplatform.feature.imageAi.vm.GenerationViewState
import com.dorderio.multiplatform.feature.imageAi.vm.ImageAiGenerationViewModel

/**
 * Main content area of the generation screen.
 *
 * Layout:
 *   Column(centered, 16dp horizontal padding)
 *     toolbar actions       – only when not failed
 *     generation screen     – shared generation body
 *     animated Actions      – shared action buttons (processing / result / retry)
 */
private class GenerationScreenContent(
    private val viewModel: ImageAiGenerationViewModel,
    private val failed: Boolean   ,
    private val state: GenerationViewState,
    private val showExtraTip: Boolean,
    private val restartEnabled: Boolean,
    private val showReportButton: Boolean,
    private val aspectRatio: Float       ,
    private val spacing: Int           ,
    private val resultImageUrl: String,
) {

    @Composable
    fun BoxWithConstraintsScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp)
                .padding(bottom = 32.dp)
                .animateContentSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The orientation is read during composition, and contentWidth is derived from it
            // below.
            val isLandscape = isLandscape()
            val imageState by viewModel.uiState.collectAsState()
            val thumb403 = imageState.isPlaceholderVisible()
            val backToPromptVisible = imageState.isFallbackShown()
            val retried = imageState.backToPromptVisible
            val highResLoaded = imageState.resultImageVisible
            val highResolutionVisible = imageState.highResolutionVisible

            // Target state of the action buttons' transition, seeded with the placeholder flag.
            val thumb403retry = remember { mutableStateOf(thumb403) }

            // The toolbar is left out entirely on failure, so the generation body moves up to the
            // top of the Column.
            if (!failed) {
                toolbarActions(
                    viewModel = viewModel,
                    resultImageVisible = highResLoaded,
                    showReportButton = state.showReportButton,
                )
            }

            // In landscape the content width shrinks unless the aspect ratio exceeds 1.
            val contentWidth = when {
                // Any ratio below 1 is caught here first, so the next branch only matches a ratio
                // of exactly 1. For example, with a 400dp maxWidth a portrait ratio gets 368/5 =
                // 73.6dp.
                isLandscape && aspectRatio < 1f -> (maxWidth - 32.dp) / 5
                isLandscape && aspectRatio <= 1f -> (maxWidth - 32.dp) / 3
                else -> maxWidth - 32.dp
            }

            generationScreen(
                viewModel = viewModel,
                inputImagePreview = state.resultImageUrl,
                inputImage = state.resultThumbUrl,
                failed = failed,
                showExtraTip = showExtraTip,
                restartEnabled = restartEnabled,
                showReportButton = showReportButton,
                contentWidth = contentWidth,
                screenHeight = aspectRatio,
                placeholderVisible = thumb403,
                fallbackShown = backToPromptVisible,
                retried = retried,
                resultImageVisible = highResLoaded,
                highResolutionVisible = highResolutionVisible,
            )

            // ── Action buttons ──────────────────────────────────────────
            AnimatedContent(
                targetState = thumb403retry.value,
                transitionSpec = {
                    fadeTogether()
                },
                contentAlignment = Alignment.Center,
                label = "image_actions",
            ) { target ->
                val processing = thumb403
                // A new ActionsContent is built on each recomposition of the animated content, so
                // its flags follow the latest collected uiState.
                with(
                    ActionsContent(
                        processing = processing,
                        state = state,
                        restartEnabled = restartEnabled,
                        failed = failed,
                        hasResult = highResLoaded,
                        viewModel = viewModel,
                        showExtraTip = showExtraTip,
                        showReportButton = showReportButton,
                        resultImageUrl = resultImageUrl,
                        retryVisible = backToPromptVisible,
                        retryFromStart = retried,
                    )
                ) {
                    // The AnimatedContent target is passed in, but the branch ActionsContent picks
                    // still depends only on its own flags.
                    renderContent(target)
                }
            }

            // ── Extra bottom space ─────────────────────────────────────
            if (spacing > 0) {
                // A spacing of zero or below adds no Spacer at all.
                Spacer(modifier = Modifier.height(spacing.dp))
            }
        }
    }

    private companion object {
        /**
         * The fade-out takes 90ms, and the fade-in waits those same 90ms before running for 220ms.
         * The old buttons are therefore gone before the new ones appear, and the whole transition
         * takes 310ms.
         */
        fun AnimatedContentTransitionScope<*>.fadeTogether(): ContentTransform =
            fadeIn(
                animationSpec = tween(
                    durationMillis = 220,
                    delayMillis = 90,
                ),
            ) togetherWith fadeOut(
                animationSpec = tween(
                    durationMillis = 90,
                    delayMillis = 0,
                ),
            )
    }
}
