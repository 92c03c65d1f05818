/*
 * Builds a Compose screen for making an AI image from a text prompt. The form is bound to an
 * ImageAiMainViewModel: each widget calls a model setter, the model emits a new state, and the
 * screen recomposes from it. A full-screen generation view fades in over the form while that state
 * marks the generation screen as open. An AiScreenChannel wrapping the handler is shared by the
 * view model, the generation view's actions and options, and the premium and usage-limit flags.
 */
package com.dorderio.app.feature.imageAi

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ai.config.ArtStyles
import app.ai.config.OptionCatalog
import app.resources.ResourceAccessors
import com.dorderio.multiplatform.feature.core.component.AspectRatioPicker
import com.dorderio.multiplatform.feature.core.component.CustomRoundedButton
import com.dorderio.multiplatform.feature.core.component.InputFieldWithTitle
import com.dorderio.multiplatform.feature.core.component.StylePicker
import com.dorderio.multiplatform.feature.core.view.GenerationActionHandler
import com.dorderio.multiplatform.feature.core.view.imageAiGenerationScreen
import com.dorderio.multiplatform.feature.imageAi.view.ImageAiInputHandler
import com.dorderio.multiplatform.feature.imageAi.vm.ImageAiMainViewModel
import dev.icerock.moko.mvvm.compose.getViewModel
import dev.icerock.moko.mvvm.compose.viewModelFactory
import org.jetbrains.compose.resources.stringResource
import theme.AppTheme
import theme.MultiplatformColorScheme

/**
 * The AI image screen of [handler]: the text-to-image builder (the prompt, a style, an aspect ratio) and, once a
 * generation is asked for (by its Generate or by the handler), the generation screen over it, which asks the AI service
 * for the image.
 */
@Composable
internal fun AiImageScreen(handler: AiScreenHandler) {
    // Remembered per handler, so recompositions with the same handler reuse one channel and a new
    // handler gets a new one.
    val channel = remember(handler) { AiScreenChannel(handler) }
    // The builder asks its channel only whether the host is busy
    val model = getViewModel(key = "imageai-main-screen", factory = viewModelFactory {
        ImageAiMainViewModel(GenerationActionHandler(channel, "", false), channel)
    })
    // Every read of state.value below subscribes this composable, so any new model state
    // recomposes both the form and the overlay.
    val state = model.state.collectAsState()
    // Remembered per model, so style picks keep going through one input handler until the model
    // changes.
    val styleInput = remember(model) { ImageAiInputHandler(model) }

    // A prompt the screen was opened with fills the prompt; a generation the handler asks for opens the generation
    // screen as Generate does.
    LaunchedEffect(model, handler.prompt) { handler.prompt?.let { model.setInput(it) } }
    // The effect reruns whenever generationRequest changes. Only a positive value opens the
    // generation screen, so an initial 0 does nothing and each new positive value opens it again.
    LaunchedEffect(model, handler.generationRequest) { if (handler.generationRequest > 0) model.openGenerationScreen() }

    // A Box stacks its children, so the overlay, drawn second, covers the whole form while it is
    // visible.
    Box(modifier = Modifier.fillMaxSize()) {
        AppTheme(MultiplatformColorScheme(lightColorScheme()), MultiplatformColorScheme(darkColorScheme())) {
            Surface(modifier = Modifier.fillMaxSize()) {
                // The column scrolls, so the 120dp prompt field, the pickers and the button stay
                // reachable on short screens.
                Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(vertical = 12.dp)) {
                    // maxLength comes from the state's inputLimit, and showCounter displays the
                    // typed length against that limit.
                    InputFieldWithTitle(input = state.value.textInput, height = 120.dp, title = ResourceAccessors.resourceWhatImageShouldICreateQ(),
                        placeholder = ResourceAccessors.resourceDescribeHowYouImagine(), maxLength = state.value.inputLimit, showCounter = true,
                        onInputChange = model::setInput, maxLines = Int.MAX_VALUE, isError = false, showOptional = false)
                    StylePicker(showBackground = true, anyStyleEnabled = false, artStyles = ArtStyles.styles, selectedStyle = state.value.artStyle,
                        onStyleSelected = { styleInput.invoke(it) })
                    AspectRatioPicker(aspectRatios = OptionCatalog.aspectRatios, selectedRatio = state.value.aspectRatio, onRatioSelected = model::setAspectRatio)
                    // Enabled only when the state allows it; tapping it calls the same
                    // openGenerationScreen that a handler request triggers.
                    CustomRoundedButton(modifier = Modifier.padding(16.dp).fillMaxWidth(), text = stringResource(ResourceAccessors.resourceCreateGenerateResource()),
                        enabled = state.value.isGenerateButtonEnabled, onClick = model::openGenerationScreen)
                }
            }
        }

        // Visibility follows isGenerationScreenOpen, so closeGenerationScreen, passed below as
        // onBack, fades the overlay out.
        AnimatedVisibility(visible = state.value.isGenerationScreenOpen, enter = fadeIn(), exit = fadeOut()) {
            Surface(modifier = Modifier.fillMaxSize()) {
                // isPremium and usageLimitReached are read from the channel on each composition.
                // The chosen style's id is passed as preset, which is null when no style is
                // picked, and a missing industry becomes an empty string.
                imageAiGenerationScreen(
                    isOnboarding = handler.isAiWizardAction, isLogoAi = false, title = "", titleRes = 0, description = state.value.textInput,
                    aspectRatio = state.value.aspectRatio, preset = state.value.artStyle?.id, color = null, companyName = "", industry = handler.industry ?: "",
                    includeCompanyName = false, includeCopyright = false, isPremium = !channel.isLocked(), usageLimitReached = channel.isUsageLocked(),
                    imageGenerationActions = channel, aiOptions = channel, onBack = model::closeGenerationScreen,
                )
            }
        }
    }
}
