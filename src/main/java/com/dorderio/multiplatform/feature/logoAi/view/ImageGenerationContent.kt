package com.dorderio.multiplatform.feature.logoAi.view

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import platform.alwaysIncludeCompanyName
import com.dorderio.multiplatform.data.core.util.hexString
import com.dorderio.multiplatform.feature.core.view.imageAiGenerationScreen
import com.dorderio.multiplatform.feature.logoAi.vm.LogoAiMainViewModel
import com.dorderio.multiplatform.feature.logoAi.vm.LogoAiViewState
import com.dorderio.multiplatform.feature.core.channel.AiOptions
import app.ai.config.OptionCatalog
import com.dorderio.multiplatform.feature.core.channel.ImageGenerationActions

/**
 * Holds the inputs that renderImageGeneration forwards, so the caller only has to build this class
 * and invoke it inside an AnimatedVisibility block.
 */
internal class ImageGenerationContent(
    private val model: LogoAiMainViewModel,
    private val isOnboarding: Boolean,
    private val title: String,
    private val titleRes: Int,
    private val isPremium: Boolean,
    private val onImageGenerationActions: ImageGenerationActions,
    private val aiOptions: AiOptions,
    private val state: State<LogoAiViewState>,
) {
    @Composable
    fun renderImageGeneration(scope: AnimatedVisibilityScope) {
        // Logos always use the first catalog aspect ratio; the user's choice in state does not
        // change it.
        val base = OptionCatalog.aspectRatios.first()

        // Company name inclusion is on when alwaysIncludeCompanyName() is true; otherwise both the
        // toggle and a non-empty name are needed. For example, a toggle of true with a
        // companyNameInput of "" gives false. A null artStyle or color passes null as preset or
        // color.
        imageAiGenerationScreen(
            isOnboarding = isOnboarding,
            isLogoAi = true,
            title = title,
            titleRes = titleRes,
            description = state.value.descriptionInput,
            aspectRatio = base,
            preset = state.value.artStyle?.id,
            color = state.value.color?.hexString,
            companyName = state.value.companyNameInput,
            industry = state.value.industry,
            includeCompanyName = alwaysIncludeCompanyName() || (state.value.includeCompanyName && state.value.companyNameInput.isNotEmpty()),
            includeCopyright = false,
            isPremium = isPremium,
            usageLimitReached = state.value.usageLocked,
            imageGenerationActions = onImageGenerationActions,
            aiOptions = aiOptions,
            onBack = model::closeGenerationScreen,
        )
    }
}
