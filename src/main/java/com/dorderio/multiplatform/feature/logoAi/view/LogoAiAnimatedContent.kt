/*
 * Switches the Logo AI feature between its input form and the image generation screen with fade
 * transitions, driven only by the isGenerationScreenOpen flag of the shared view state. Both
 * branches receive the same view model, actions and state object, so either one reads the same
 * source of truth.
 */
package com.dorderio.multiplatform.feature.logoAi.view

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import com.dorderio.multiplatform.feature.logoAi.vm.LogoAiMainViewModel
import com.dorderio.multiplatform.feature.logoAi.vm.LogoAiViewState
import com.dorderio.multiplatform.feature.core.channel.AiOptions
import com.dorderio.multiplatform.feature.core.channel.ImageGenerationActions

/**
 * Collects the dependencies for both branches. title and aiOptions reach only the generation
 * screen, while focusManager reaches only the form.
 */
internal class LogoAiAnimatedContent(
    private val state: State<LogoAiViewState>,
    private val focusManager: FocusManager,
    private val isOnboarding: Boolean,
    private val isPremium: Boolean,
    private val titleRes: Int,
    private val model: LogoAiMainViewModel,
    private val onImageGenerationActions: ImageGenerationActions,
    private val title: String,
    private val aiOptions: AiOptions,
) {
    @Composable
    fun renderAnimatedContent() {
        // This visibility is the negation of the second block's, so exactly one branch is targeted
        // at a time. While the flag flips, both can be composed briefly as one fades out and the
        // other fades in.
        AnimatedVisibility(
            visible = !state.value.isGenerationScreenOpen,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // The AnimatedVisibilityScope is passed in as content, so the form renders within this
            // fading block.
            renderContent(
                content = this,
                focusManager = focusManager,
                isOnboarding = isOnboarding,
                isPremium = isPremium,
                titleRes = titleRes,
                model = model,
                onImageGenerationActions = onImageGenerationActions,
                state = state,
            )
        }
        AnimatedVisibility(
            visible = state.value.isGenerationScreenOpen,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // A fresh ImageGenerationContent is built on each recomposition of this block; it
            // keeps no state of its own, since all data comes through state.
            ImageGenerationContent(
                model = model,
                isOnboarding = isOnboarding,
                title = title,
                titleRes = titleRes,
                isPremium = isPremium,
                onImageGenerationActions = onImageGenerationActions,
                aiOptions = aiOptions,
                state = state,
            ).renderImageGeneration(this)
        }
    }
}
