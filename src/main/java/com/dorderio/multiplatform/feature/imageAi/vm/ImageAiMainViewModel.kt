/*
 * Holds the builder state in a StateFlow, changes it only through copy-based updates, and passes
 * submission and busy checks to an injected handler. Each text edit rechecks the input against
 * inputLimit to enable or disable the generate button. Opening the generation screen is refused
 * when the handler is gone or busy, and closing it cancels the shared job in GenerationJobHolder.
 * onCleared drops the handler, after which submit and openGenerationScreen do nothing.
 */
package com.dorderio.multiplatform.feature.imageAi.vm

import androidx.lifecycle.ViewModel as BaseViewModel
import com.dorderio.multiplatform.feature.core.channel.ImageAiActionHandler as ActionHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import app.ai.config.ArtStyle
import app.ai.config.AspectRatio
import app.ai.config.OptionCatalog
import com.dorderio.multiplatform.feature.core.channel.AiOptions

/**
 * ViewModel of the AI text-to-image builder
 */
class ImageAiMainViewModel(
    channel: ActionHandler,
    baseChannel: AiOptions
) : BaseViewModel() {
    /**
     * Nullable so onCleared can release it; both uses go through a null check.
     */
    private var channel: ActionHandler? = channel
    /**
     * The starting lock comes from the options object; only unlock clears it later, and resetInput
     * leaves it alone.
     */
    private val mutableState = MutableStateFlow(ImageAiViewState(locked = baseChannel.isLocked()))
    val state: StateFlow<ImageAiViewState> get() = mutableState

    fun getAspectRatio() = mutableState.value.aspectRatio
    /**
     * Example: "  cat  " gives "cat", blank input gives null, and longer text is cut to 50
     * characters.
     */
    fun getTextInputSummary() = mutableState.value.textInput.trim().takeIf(String::isNotEmpty)?.take(50)

    fun cancelGenerationIfRunning(): Boolean {
        if (isGenerationScreenOpen()) {
            closeGenerationScreen()
            return true
        }
        return false
    }

    fun isAiResponseReported(): Boolean {
        return mutableState.value.isAiResponseReported
    }

    /**
     * A trimmed length from 1 to inputLimit (980 by default) passes; whitespace-only input fails.
     */
    fun isInputValid(input: String) = input.trim().length in 1..mutableState.value.inputLimit
    fun isGenerationScreenOpen() = mutableState.value.isGenerationScreenOpen
    fun closeGenerationScreen() {
        mutableState.update {
            // Cancelling inside the update lambda means it may run more than once if the update
            // retries under contention.
            GenerationJobHolder.cancelJob()
            it.copy(isGenerationScreenOpen = false, isAiResponseReported = false)
        }
    }
    fun submit() { channel?.submit() }
    fun resetInput() {
        mutableState.update {
            it.copy(
                textInput = "",
                aspectRatio = OptionCatalog.aspectRatios.first(),
                artStyle = null,
                alert = null,
                isGenerateButtonEnabled = false,
                isGenerationScreenOpen = false,
                isAiResponseReported = false
            )
        }
    }
    fun setArtStyle(artStyle: ArtStyle? = null) { mutableState.update { mutableState.value.copy(artStyle = artStyle) } }
    fun setAspectRatio(aspectRatio: AspectRatio) { mutableState.update { mutableState.value.copy(aspectRatio = aspectRatio) } }
    fun openGenerationScreen() {
        val localChannel = channel ?: return
        if (localChannel.isBusy()) return
        mutableState.update { mutableState.value.copy(isGenerationScreenOpen = true) }
    }
    fun unlock() { mutableState.update { it.copy(locked = false) } }

    override fun onCleared() { channel = null }

    fun setInput(input: String) {
        mutableState.update { mutableState.value.copy(textInput = input, isGenerateButtonEnabled = isInputValid(input)) }
    }

    fun setAiResponseReported(value: Boolean) {
        mutableState.update { it.copy(isAiResponseReported = value) }
    }
}
