/*
 * Drives one AI image or logo generation and exposes its progress and result to the UI. Creating
 * the view model starts a job that serialises the request to JSON, calls the repository and
 * publishes the result and thumbnail URLs in state. Error responses become alerts in state, while
 * back and insufficient-credit events go out through the actions flow. GenerationJobHolder keeps
 * one running job, so starting again or leaving cancels the previous job first. The action handler
 * is the outward channel for usage logging, caching and reporting, and is dropped in onCleared so
 * later handler calls become no-ops.
 */
package com.dorderio.multiplatform.feature.imageAi.vm

import com.dorderio.multiplatform.feature.core.model.AiAlert as AlertState
import app.resources.*
import app.ai.config.AspectRatio
import androidx.lifecycle.viewModelScope
import com.dorderio.multiplatform.feature.core.channel.ImageAiActionHandler as ActionHandler
import com.dorderio.multiplatform.data.core.util.logThrowable
import com.dorderio.multiplatform.data.imageAi.AiGenerationRepository
import com.dorderio.multiplatform.feature.core.model.UsageMode
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import com.dorderio.multiplatform.feature.core.channel.AiOptions
import org.jetbrains.compose.resources.StringResource
import androidx.lifecycle.ViewModel as BaseViewModel
import com.dorderio.multiplatform.data.core.service.ApiError
import com.dorderio.multiplatform.data.core.service.ApiFailure
import com.dorderio.multiplatform.data.core.service.ApiResult
import com.dorderio.multiplatform.data.core.service.ApiSuccess
import com.dorderio.multiplatform.data.imageAi.ImageGenerationRequest
import com.dorderio.multiplatform.data.imageAi.LogoGenerationRequest

/**
 * Holds the generation parameters fixed for its lifetime, so each regeneration sends the same
 * prompt, style and size.
 */
class ImageAiGenerationViewModel(
    private val automationFlow: Boolean,
    private val editorFlow: Boolean,
    private val isLogo: Boolean,
    private val color: String? = null,
    private val companyName: String? = null,
    private val industryName: String? = null,
    private val prompt: String,
    private val aspectRatio: AspectRatio? = null,
    private val artStyleId: String? = null,
    private val includeCompanyName: Boolean,
    featureChannel: ActionHandler,
    val baseChannel: AiOptions,
    private val aiGenerationRepository: AiGenerationRepository,
) : BaseViewModel() {
    /**
     * Nullable copy of featureChannel so onCleared can release it; every use goes through ?. and
     * is skipped once it is null.
     */
    private var actionHandler: ActionHandler? = featureChannel

    private val mutableState = MutableStateFlow(GenerationViewState())
    val state: StateFlow<GenerationViewState> get() = mutableState

    private val mutableImageState = MutableStateFlow(ImageViewState())
    val imageState: StateFlow<ImageViewState> get() = mutableImageState

    /**
     * Default shared flow with no replay and no buffer, so an event emitted while nothing collects
     * is dropped rather than kept.
     */
    private val actions = MutableSharedFlow<ImageAiAction?>()

    init {
        // Generation starts as soon as the view model is built; false means the first run only
        // hides the tip and has no earlier result to reset.
        generateImage(false)
    }

    fun actionsFlow(): SharedFlow<ImageAiAction?> = actions.asSharedFlow()

    fun save() {
        save(UsageMode.NORMAL)
    }
    /**
     * The thumbnail URL is derived by swapping the path segment, e.g. ".../original/a.png" becomes
     * ".../thumb/a.png"; a URL without "/original/" comes back unchanged and takeIf turns it into
     * null, as does a null URL. Width and height are null when no aspect ratio was given.
     */
    fun save(mode: UsageMode) {
        val url = state.value.resultImageUrl

        val fullSizeUrl = url
        // The thumbnail lives next to the original, only the path segment differs
        val thumbUrl = url?.replace("/original/", "/thumb/").let { it.takeIf { it != url } }

        actionHandler?.logUsage(fullSizeUrl, thumbUrl, aspectRatio?.width, aspectRatio?.height, mode)
    }

    /**
     * Closes any open alert before emitting, so the alert does not remain under the credits
     * screen.
     */
    private fun onInsufficientCredits() {
        dismissDialog()

        viewModelScope.launch {
            actions.emit(ImageAiAction.InsufficientCreditsAction)
        }
    }

    /**
     * Does nothing when there is no result URL yet; the report button is hidden only when the
     * handler answers true.
     */
    fun onReportButtonClick(errorCode: Int? = null) = viewModelScope.launch {
        if (actionHandler?.retryOnError(state.value.request, state.value.resultImageUrl ?: return@launch, errorCode) == true)
            setShowReportButton(false)
    }

    /**
     * Cancels the running job first so a late response cannot update state after the screen is
     * left.
     */
    fun popBack() {
        GenerationJobHolder.cancelJob()
        dismissDialog()

        viewModelScope.launch {
            actions.emit(ImageAiAction.BackAction)
        }
    }

    /**
     * Runs only when hasResult() is exactly false; a true answer, or a null handler after
     * onCleared, leaves the current result alone.
     */
    fun regenerate() {
        viewModelScope.launch {
            if (actionHandler?.hasResult() == false) {
                generateImage(true)
            }
        }
    }

    /**
     * Offers a report with the given error code, or closes the dialog without leaving the screen.
     */
    fun showErrorAlertWithReport(errorMessageRes: StringResource, errorCode: Int) {
        mutableState.update {
            state.value.copy(
                alert = AlertState(
                    title = Res.string.toErrorResource,
                    message = errorMessageRes,
                    positiveActionTextRes = Res.string.reportResult,
                    positiveAction = {
                        dismissDialog()
                        onReportButtonClick(errorCode)
                    },
                    negativeActionTextRes = Res.string.cancelIcon,
                    negativeAction = {
                        dismissDialog()
                    },
                )
            )
        }
    }

    /**
     * Unlike the report alert, Cancel here leaves the screen through popBack, while the positive
     * action starts a fresh generation.
     */
    private fun showErrorAlertWithRetry(errorMessageRes: StringResource) {
        mutableState.update {
            state.value.copy(
                alert = AlertState(
                    title = Res.string.toErrorResource,
                    message = errorMessageRes,
                    positiveActionTextRes = Res.string.addRetry,
                    positiveAction = {
                        dismissDialog()
                        regenerate()
                    },
                    negativeActionTextRes = Res.string.cancelIcon,
                    negativeAction = {
                        popBack()
                    },
                )
            )
        }
    }

    /**
     * The resource message is shown only when no text is given, so a server message takes
     * precedence; the single button leaves the screen.
     */
    private fun showUnrecoverableErrorAlert(errorMessageRes: StringResource?, errorMessage: String? = null) {
        mutableState.update {
            state.value.copy(
                alert = AlertState(
                    title = Res.string.toErrorResource,
                    message = errorMessageRes.takeIf { errorMessage == null },
                    messageText = errorMessage,
                    positiveActionTextRes = Res.string.okGenerateLogo,
                    positiveAction = {
                        popBack()
                    },
                )
            )
        }
    }

    private fun setShowExtraTip(visible: Boolean) = mutableState.update { state ->
        state.copy(showExtraTip = visible)
    }

    fun setShowReportButton(show: Boolean) = mutableState.update { state ->
        state.copy(showReportButton = show)
    }

    /**
     * Kept apart from GenerationViewState so opening the menu does not touch the generation state.
     */
    private val mutableReportMenuExpanded = MutableStateFlow(false)

    /** Whether the report menu of the result is open; the report component opens and closes it. */
    val reportMenuExpanded: StateFlow<Boolean> get() = mutableReportMenuExpanded

    fun setReportMenuExpanded(expanded: Boolean) {
        mutableReportMenuExpanded.value = expanded
    }

    /**
     * Each null argument keeps the current flag, so callers pass only the flags they change.
     */
    fun setImageState(
        hasResult: Boolean? = null,
        resultVisible: Boolean? = null,
        highResolutionVisible: Boolean? = null,
        highResolutionFailed: Boolean? = null,
        thumbFailed: Boolean? = null,
        retried: Boolean? = null,
    ) {
        mutableImageState.update { state ->
            imageState.value.copy(
                hasResult = hasResult ?: state.hasResult,
                resultVisible = resultVisible ?: state.resultVisible,
                highResolutionVisible = highResolutionVisible ?: state.highResolutionVisible,
                highResolutionFailed = highResolutionFailed ?: state.highResolutionFailed,
                thumbFailed = thumbFailed ?: state.thumbFailed,
                retried = retried ?: state.retried,
            )
        }
    }

    /**
     * viewModelScope cancels the generation job, which was launched in it; clearing the handler
     * also stops any later handler calls.
     */
    override fun onCleared() {
        actionHandler = null
    }

    private fun dismissDialog() {
        mutableState.update { state ->
            state.copy(
                alert = null,
            )
        }
    }

    private fun generateImage(regenerate: Boolean) {
        // A regeneration clears the old URL and resets every image flag to false so the UI goes
        // back to its loading look.
        if (regenerate) {
            mutableState.update {
                state.value.copy(
                    showExtraTip = false,
                    resultImageUrl = null
                )
            }

            setImageState(false, false, false, false, false, false)
        } else {
            setShowExtraTip(false)
        }

        // Keeps at most one generation running: the previous job is cancelled before the new one
        // is registered.
        GenerationJobHolder.cancelJob()

        GenerationJobHolder.setJob(viewModelScope.launch {
            // When the handler answers true for this prompt, an unrecoverable alert is shown and
            // no request is sent.
            if (actionHandler?.isAvailable(prompt) == true) {
                showUnrecoverableErrorAlert(Res.string.insertStyleOf)
                return@launch
            }

            actionHandler?.regenerate(regenerate)

            // Child job that shows the extra tip only if the request is still running after 5000
            // ms; it is cancelled on the failure path and at the end.
            val extraTipJob = launch {
                delay(5000)
                setShowExtraTip(true)
            }

            // Cancellation is passed on, any other failure is logged and kept as the result
            val result = try {
                // The JSON is only stored in state for reporting and caching; the repository call
                // below gets the fields separately.
                Result.success(
                    if (isLogo) {
                        Json.encodeToString(
                            LogoGenerationRequest(
                                color = color?.let { "#${it.substring(3)}" },
                                companyName = companyName ?: "",
                                includeCompanyName = includeCompanyName,
                                industryName = industryName ?: "Other",
                                prompt = prompt,
                                artStyleId = artStyleId ?: "",
                            )
                        )
                    } else {
                        Json.encodeToString(
                            ImageGenerationRequest(
                                prompt = prompt,
                                size = aspectRatio?.toSizeString(),
                                artStyleId = artStyleId,
                                format = if (editorFlow) "s3_url" else "url"
                            )
                        )
                    }
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                6.logThrowable(e)
                Result.failure(e)
            }

            // A request that could not be built is not retried; the tip is stopped and an
            // unrecoverable alert is shown.
            if (result.isFailure) {
                extraTipJob.cancel()

                showUnrecoverableErrorAlert(Res.string.getWeCouldNotProcessYourRequestAtThisTime)
                return@launch
            }

            // Cannot throw here, because the failure case has already returned.
            val request = result.getOrThrow()
            mutableState.update {
                state.value.copy(request = request)
            }

            // editorFlow selects the "s3_url" format instead of "url" for plain images.
            val response: ApiResult<String> = if (!isLogo) {
                aiGenerationRepository.generateImage(
                    baseUrl = baseChannel.baseUrl(),
                    companyId = baseChannel.brandId(),
                    prompt = prompt,
                    artStyleId = artStyleId,
                    size = aspectRatio?.toSizeString(),
                    format = if (editorFlow) "s3_url" else "url"
                )
            } else {
                aiGenerationRepository.generateLogo(
                    baseUrl = baseChannel.baseUrl(),
                    companyId = baseChannel.brandId(),
                    colour = color?.let { "#${it.substring(3)}" },
                    companyName = companyName,
                    industryName = industryName ?: "Other",
                    prompt = prompt,
                    artStyleId = artStyleId,
                    includeCompanyName = includeCompanyName
                )
            }

            when (response) {
                is ApiSuccess -> {
                    // The response is applied only while the handler reports it running; with a
                    // null handler it is discarded.
                    if (actionHandler?.isRunning == true) {
                        // Strips one pair of surrounding quotes, for when the body is a JSON
                        // string literal; without both quotes it is left unchanged.
                        val resultImageUrl = response.data.removeSurrounding("\"")
                        val resultThumbUrl = resultImageUrl.replace("/original/", "/thumb/").takeIf { it != resultImageUrl }

                        mutableState.update { state ->
                            state.copy(
                                showExtraTip = false,
                                resultImageUrl = resultImageUrl,
                                resultThumbUrl = resultThumbUrl
                            )
                        }

                        // A missing thumbnail URL is recorded as a failed thumbnail up front.
                        setImageState(hasResult = true, thumbFailed = resultThumbUrl == null)

                        // The cache entry pairs the image URL with the same JSON request stored in
                        // state.
                        actionHandler?.cacheImage(resultImageUrl, request)

                        // Logos in the automation flow are saved right away in normal usage mode,
                        // without user action.
                        if (isLogo && automationFlow) {
                            save()
                        }
                    }
                }

                is ApiError -> {
                    // Order matters: 422, 402 and 403 mentioning "tokens" are checked before the
                    // general 400 to 499 range, which would otherwise catch them; a 403 without
                    // "tokens" falls into that range.
                    when {
                        response.code == HttpStatusCode.UnprocessableEntity.value -> showUnrecoverableErrorAlert(Res.string.insertStyleOf)

                        response.code == HttpStatusCode.PaymentRequired.value -> onInsufficientCredits()

                        response.code == HttpStatusCode.Forbidden.value && response.message?.contains("tokens", ignoreCase = true) == true -> onInsufficientCredits()

                        // Client errors are final and show the server's message when it has one;
                        // 5xx and any other code get a retry alert.
                        response.code in HttpStatusCode.BadRequest.value..<HttpStatusCode.InternalServerError.value -> showUnrecoverableErrorAlert(Res.string.getWeCouldNotProcessYourRequestAtThisTime, response.message)

                        else -> showErrorAlertWithRetry(Res.string.getWeCouldNotProcessYourRequestAtThisTime)
                    }
                }

                is ApiFailure -> {
                    // No HTTP response came back, so the request can be retried.
                    showErrorAlertWithRetry(Res.string.serverConnectionIssue)
                }
            }

            // Stops the tip on every path that reaches the end; the early returns either cancel it
            // themselves or run before it is launched.
            extraTipJob.cancel()
        })
    }
}
