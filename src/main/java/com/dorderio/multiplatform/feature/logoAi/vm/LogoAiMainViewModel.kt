/*
 * Keeps the state of a logo-generation form in one state flow and reports user actions to a host
 * through the nullable channel. Each setter replaces the state with a modified copy, and the
 * navigation methods change the screen flags and then call channel refresh so the host can redraw.
 * generateExampleQuery runs one repository request at a time in viewModelScope. While it runs it
 * shows a placeholder, then writes the returned prompt or an error text back into the description
 * input. After onCleared drops the channel, every channel call is skipped by its safe call.
 */
package com.dorderio.multiplatform.feature.logoAi.vm

import androidx.lifecycle.viewModelScope
import com.dorderio.multiplatform.feature.core.channel.ImageGenerationActions
import androidx.compose.ui.graphics.Color
import com.dorderio.multiplatform.data.core.util.hexString
import com.dorderio.multiplatform.data.imageAi.AiGenerationRepository
import com.dorderio.multiplatform.feature.core.model.UsageMode
import com.dorderio.multiplatform.feature.imageAi.vm.GenerationJobHolder
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.dorderio.multiplatform.data.core.service.ApiError
import com.dorderio.multiplatform.data.core.service.ApiFailure
import com.dorderio.multiplatform.data.core.service.ApiSuccess
import com.dorderio.multiplatform.feature.core.channel.AiOptions
import app.ai.config.ArtStyle
import androidx.lifecycle.ViewModel as BaseSyncViewModel

class LogoAiMainViewModel(
    channel: ImageGenerationActions,
    baseChannel: AiOptions,
    private val language: String,
    private val unprocessableEntityMessage: String,
    private val couldNotProcessMessage: String,
    private val connectionMessage: String,
    private val aiGenerationRepository: AiGenerationRepository,
) : BaseSyncViewModel() {

    /**
     * Kept as a nullable copy of the constructor argument so onCleared can release it; every use
     * goes through a safe call.
     */
    private var channel: ImageGenerationActions? = channel

    /**
     * These are read once here and reused for every request.
     */
    private val ownerId = baseChannel.ownerId()
    private val brandId = baseChannel.brandId()
    private val baseUrl = baseChannel.baseUrl()

    /**
     * Holds the request launched by generateExampleQuery; isGenerating counts it only while
     * isActive, so a finished or cancelled job allows a new request.
     */
    var job: Job? = null

    private val _state = MutableStateFlow(
        LogoAiViewState(
            locked = baseChannel.isLocked(),
            usageLocked = baseChannel.isUsageLocked()
        )
    )

    val state: StateFlow<LogoAiViewState> get() = _state

    /**
     * Uses the trimmed length, so blank text fails. With a limit of 100, "  ab " gives 2 and
     * passes, "   " gives 0 and fails, and anything over 100 fails.
     */
    private fun isInputLengthValid(input: String): Boolean {
        val limit = _state.value.inputLimit
        val trimmedLength = input.trim().length

        return trimmedLength in 1..limit
    }

    fun stopGeneration() {
        // Comparing with false also skips the whole block when the channel is null after
        // onCleared.
        if (channel?.isBusy() == false) {
            cancelGeneration()
            _state.update { it.copy(isGenerationScreenOpen = true) }
            channel?.refresh()
        }
    }

    fun reset() {
        _state.update { it.copy(locked = false, usageLocked = false) }
    }

    fun setColor(newColor: Long?) {
        _state.update { it.copy(color = newColor?.let { value -> Color(value) }) }
    }

    /**
     * Each call waits 300 ms and notifies only if its input is still the latest. Typing "Ab" then
     * "Abc" within 300 ms skips "Ab" and reports "Abc" once.
     */
    fun updateCompanyNameInput(input: String) {
        _state.update { it.copy(companyNameInput = input) }

        viewModelScope.launch {
            delay(300)

            // Only notify when the input has not changed during the delay
            if (input == _state.value.companyNameInput) {
                channel?.onCompanyNameChanged(input)
            }
        }
    }

    /**
     * Color, the lock flags, the upload screen flag and the generate button flag keep their
     * current values.
     */
    fun clearForm() {
        _state.update {
            it.copy(
                descriptionInput = "",
                companyNameInput = "",
                artStyle = null,
                alert = null,
                industry = "",
                isGenerationScreenOpen = false,
                imageUrl = null,
                thumbUrl = null,
                includeCompanyName = true,
                isAiResponseReported = false
            )
        }
    }

    /**
     * forceDisableGeneration keeps the button off whatever the text; generateExampleQuery uses it
     * for its placeholder and error texts.
     */
    fun updateInput(input: String, forceDisableGeneration: Boolean = false) {
        _state.update {
            it.copy(
                descriptionInput = input,
                isGenerateButtonEnabled = !forceDisableGeneration && isInputLengthValid(input)
            )
        }
    }

    fun setResultImage(url: String?, thumbUrl: String?) {
        _state.update { it.copy(imageUrl = url, thumbUrl = thumbUrl) }
    }

    fun setArtStyle(artStyle: ArtStyle? = null) {
        _state.update { it.copy(artStyle = artStyle) }
    }

    fun setInclude(include: Boolean) {
        _state.update { it.copy(includeCompanyName = include) }
    }

    fun setDescription(input: String) {
        _state.update { it.copy(industry = input) }
    }

    /**
     * Backs isSubmitting, which reads the same flag.
     */
    fun setLoading(value: Boolean) {
        _state.update { it.copy(isAiResponseReported = value) }
    }

    fun setPanelOpen(open: Boolean) {
        _state.update { it.copy(isUploadScreenOpen = open) }
        channel?.refresh()
    }

    fun cancelGeneration() {
        if (isGenerating()) {
            // Clearing the input afterwards also removes the "..." placeholder that
            // generateExampleQuery shows while it runs.
            job?.cancel()
            _state.update { it.copy(descriptionInput = "") }
        }
    }

    fun isSubmitting() = state.value.isAiResponseReported

    fun isGenerating() = job?.isActive == true

    fun isReady() = state.value.isGenerationScreenOpen

    fun hasResult() = state.value.isUploadScreenOpen

    /**
     * Takes the first non-empty of company name, industry and description, trims it and keeps at
     * most 50 characters, or returns null if all are empty. Emptiness is checked before trimming,
     * so a company name of only spaces wins and yields "".
     */
    fun getDisplayName() = (_state.value.companyNameInput.takeIf { it.isNotEmpty() }
        ?: _state.value.industry.takeIf { it.isNotEmpty() }
        ?: _state.value.descriptionInput.takeIf { it.isNotEmpty() })
        ?.trim()
        ?.take(50)

    /**
     * Result URLs are returned only while the upload screen flag is set.
     */
    fun getResultUrl() = if (hasResult()) _state.value.imageUrl else null

    fun getResultThumbUrl() = if (hasResult()) _state.value.thumbUrl else null

    fun tryNavigateToEditor(): Boolean {
        // Navigation needs the generation screen open and the upload screen closed; the Boolean
        // tells the caller whether it happened.
        val valid = !state.value.isUploadScreenOpen && state.value.isGenerationScreenOpen

        if (valid) {
            navigateToEditor()
            return true
        }

        return false
    }

    fun navigateToEditor() {
        // Stops the job in the shared holder, closes the generation screen and refreshes the host
        // before asking it to open an empty editor.
        GenerationJobHolder.cancelJob()
        _state.update { it.copy(isGenerationScreenOpen = false) }
        channel?.refresh()
        channel?.openEditor(
            thumbUrl = null,
            savedUrl = null,
            generatorId = null,
            displayName = null,
            usageMode = UsageMode.NORMAL
        )
    }

    fun onClose() {
        channel?.close()
    }

    /** Goes back from the generation screen to the form. */
    fun closeGenerationScreen() {
        _state.update { it.copy(isGenerationScreenOpen = false) }
        channel?.refresh()
    }

    fun generateExampleQuery() {
        // Calls made while a request is active are ignored.
        if (!isGenerating()) {
            job = viewModelScope.launch {
                // Saved before the placeholder replaces the input, so it is sent as the original
                // query and restored if no branch overwrites it.
                var message = _state.value.descriptionInput

                updateInput("...", true)

                with(aiGenerationRepository) {
                    val response = generateExampleQuery(
                        baseUrl = baseUrl,
                        companyId = brandId,
                        language = language,
                        companyName = _state.value.companyNameInput,
                        industryName = _state.value.industry,
                        artStyleId = _state.value.artStyle?.id,
                        color = _state.value.color?.hexString,
                        originalQuery = message
                    )

                    val success = response is ApiSuccess

                    when (response) {
                        is ApiSuccess -> {
                            channel?.onGenerated()

                            message = response.data.prompt
                        }

                        is ApiError -> when {
                            response.code == HttpStatusCode.UnprocessableEntity.value -> {
                                message = unprocessableEntityMessage
                            }

                            // && binds tighter than ||, so 402 always counts as no tokens, while
                            // 403 counts only when its message mentions tokens; this branch leaves
                            // the original query in message.
                            response.code == HttpStatusCode.PaymentRequired.value ||
                                response.code == HttpStatusCode.Forbidden.value &&
                                response.message?.contains("tokens", ignoreCase = true) == true -> {
                                channel?.onNoTokens()
                            }

                            // Covers codes 400 to 499 not matched above; all other codes reach the
                            // else branch, which shows the same text.
                            response.code in HttpStatusCode.BadRequest.value..<HttpStatusCode.InternalServerError.value -> {
                                message = couldNotProcessMessage
                            }

                            else -> {
                                message = couldNotProcessMessage
                            }
                        }

                        is ApiFailure -> {
                            message = connectionMessage
                        }
                    }

                    // Every non-success result forces the button off, so error text can't be
                    // submitted. On success the prompt enables the button only if its trimmed
                    // length fits the limit.
                    updateInput(message, !success)
                }
            }
        }
    }

    /**
     * Cleanup
     */
    override fun onCleared() {
        // The framework cancels viewModelScope coroutines on clear; dropping the channel makes any
        // later calls on this instance skip the host.
        channel = null
    }
}
