/*
 * Builds the AI image generation screen. imageAiGenerationScreen creates a view model keyed to
 * this opening and collects its state and its one-off actions. It then renders
 * GenerationScreenContent inside a scrollable BoxWithConstraints, and shows an alert dialog while
 * the state holds one. GenerationScreenContent lays out the toolbar, the shared generation body
 * and the animated ActionsContent from the view model's imageState flags. GenerationActionHandler
 * is handed to the view model as its feature channel; it turns the view model's calls into calls
 * on the host's ImageGenerationActions, and many of its methods simply return false or do nothing.
 */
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.platform.isLandscape
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import app.ai.config.AspectRatio
import com.dorderio.multiplatform.data.core.account.interceptor.TokenExpiredHandler
import com.dorderio.multiplatform.data.imageAi.AiGenerationRepository
import com.dorderio.multiplatform.data.imageAi.AiRemoteDataSource
import com.dorderio.multiplatform.data.imageAi.AiServiceFactory
import com.dorderio.multiplatform.feature.core.channel.AiOptions
import com.dorderio.multiplatform.feature.core.channel.ImageAiActionHandler
import com.dorderio.multiplatform.feature.core.channel.ImageGenerationActions
import com.dorderio.multiplatform.feature.core.component.DefaultAlertDialog
import com.dorderio.multiplatform.feature.core.model.UsageMode
import com.dorderio.multiplatform.feature.imageAi.vm.ImageAiAction
import dev.icerock.moko.mvvm.compose.getViewModel
import dev.icerock.moko.mvvm.compose.viewModelFactory
import network.createApiClient
import org.jetbrains.compose.resources.stringResource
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

    /**
     * This is an extension on BoxWithConstraintsScope so it can read maxWidth. It must therefore
     * be called inside BoxWithConstraints, as the screen does through with(...) { Content() }.
     */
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
            // Comparing with true makes anything but true count as portrait.
            val isLandscape = isLandscape() == true
            // collectAsState recomposes this column on every imageState emission, and all the
            // flags below are read from that same snapshot.
            val imageState by viewModel.imageState.collectAsState()
            val thumb403 = imageState.isPlaceholderVisible
            val backToPromptVisible = imageState.isFallbackShown
            val retried = imageState.retried
            val highResLoaded = imageState.resultVisible
            val highResolutionVisible = imageState.highResolutionVisible

            // Target state of the action buttons' transition, seeded with the placeholder flag.
            val thumb403retry = remember(thumb403) { mutableStateOf(thumb403) }

            // failed is true only when an alert is present and there is no result URL, so an alert
            // shown over an existing result keeps the toolbar.
            if (!failed) {
                toolbarActions(
                    viewModel = viewModel,
                    resultImageVisible = highResLoaded,
                    showReportButton = state.showReportButton,
                )
            }

            // In landscape the content width shrinks unless the aspect ratio exceeds 1.
            val contentWidth = when {
                // maxWidth minus the 32dp of horizontal padding is divided by 5 for
                // portrait-shaped ratios. With maxWidth 832dp that gives 800dp, and a ratio of
                // 0.75 yields 160dp.
                isLandscape && aspectRatio < 1f -> (this@Content.maxWidth - 32.dp) / 5
                // Ratios below 1 were taken by the line above, so only a ratio of exactly 1 gets
                // here: 800dp / 3 ≈ 266.7dp. A ratio of 1.5 skips both branches and keeps the full
                // 800dp.
                isLandscape && aspectRatio <= 1f -> (this@Content.maxWidth - 32.dp) / 3
                else -> this@Content.maxWidth - 32.dp
            }

            // The body gets the aspect ratio through its screenHeight parameter, the result URL as
            // the preview and the thumbnail URL as the input image, together with every imageState
            // flag read above.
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
                // processing is the live placeholder flag, not the animated target, so every frame
                // of the transition renders buttons from the current flags.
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
                    // The animation's target value is passed through as isTarget.
                    renderContent(target)
                }
            }

            // ── Extra bottom space ─────────────────────────────────────
            if (spacing > 0) {
                // imageAiGenerationScreen passes 0, so there the spacer is skipped.
                Spacer(modifier = Modifier.height(spacing.dp))
            }
        }
    }

    private companion object {
        /**
         * The outgoing buttons fade out during the first 90ms. The incoming ones wait those 90ms,
         * then fade in over 220ms, so the swap takes 310ms in all and the two sets barely overlap.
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

/**
 * The AI image generation screen: makes the image the form describes as soon as it opens (see
 * [ImageAiGenerationViewModel]) and shows it with its actions. Using a result opens it in the editor through
 * [imageGenerationActions], which also hears when the account has no credits left; going back calls [onBack].
 */
@Composable
fun imageAiGenerationScreen(
    isOnboarding: Boolean, isLogoAi: Boolean, title: String, titleRes: Int, description: String, aspectRatio: AspectRatio,
    preset: String?, color: String?, companyName: String, industry: String, includeCompanyName: Boolean, includeCopyright: Boolean,
    isPremium: Boolean, usageLimitReached: Boolean, imageGenerationActions: ImageGenerationActions, aiOptions: AiOptions, onBack: () -> Unit,
) {
    // Each opening of the generation view is a generation of its own: its view model (whose init makes the request) is
    // kept under a key of this opening, so the next one does not find the last one's, nor its last action.
    val key = rememberSaveable { "image-ai-generation-screen-${System.nanoTime()}" }
    // The factory runs only when no view model exists yet for this key. It wires in a
    // GenerationActionHandler as the feature channel, and a repository whose token-expiry handler
    // calls aiOptions.silentLogin, turning a null time into 0L.
    val viewModel = getViewModel(key = key, factory = viewModelFactory {
        ImageAiGenerationViewModel(
            automationFlow = isOnboarding, editorFlow = false, isLogo = isLogoAi, color = color, companyName = companyName,
            industryName = industry, prompt = description, aspectRatio = aspectRatio, artStyleId = preset,
            includeCompanyName = includeCompanyName,
            featureChannel = GenerationActionHandler(imageGenerationActions, companyName, usageLimitReached),
            baseChannel = aiOptions,
            aiGenerationRepository = AiGenerationRepository(AiRemoteDataSource(AiServiceFactory().create(createApiClient())),
                TokenExpiredHandler({ time, endpoint, method -> aiOptions.silentLogin(time ?: 0L, endpoint, method) })),
        )
    })
    // This state drives the failed flag, the result URL, the tip and report flags and the alert
    // dialog below.
    val state by viewModel.state.collectAsState()
    // Keyed on the view model, the collection restarts only if a different instance is returned,
    // and it is cancelled when the screen leaves composition.
    LaunchedEffect(viewModel) {
        viewModel.actionsFlow().collect { action ->
            when (action) {
                // Going back is left to the caller's onBack.
                ImageAiAction.BackAction -> onBack()
                // Unlike ActionCollector, running out of credits only notifies the host here and
                // does not also navigate back.
                ImageAiAction.InsufficientCreditsAction -> imageGenerationActions.onNoTokens()
                // The flow emits nullable actions, and null is ignored.
                null -> Unit
            }
        }
    }
    // The view scrolls where it is taller than the screen (the result's actions lie below the picture)
    BoxWithConstraints(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // A null result URL becomes an empty string. Restart is allowed only while the usage limit
        // is not reached, and no extra bottom space is requested.
        with(
            GenerationScreenContent(
                viewModel = viewModel, failed = state.alert != null && state.resultImageUrl == null, state = state,
                showExtraTip = state.showExtraTip, restartEnabled = !usageLimitReached, showReportButton = state.showReportButton,
                aspectRatio = aspectRatio.aspectRatio, spacing = 0, resultImageUrl = state.resultImageUrl ?: "",
            )
        ) { Content() }
    }
    // The dialog stays shown as long as state.alert is non-null. A ready-made messageText is
    // preferred over the message resource, and title and message resource ids are resolved through
    // stringResource.
    state.alert?.let { alert ->
        DefaultAlertDialog(
            title = alert.title?.let { stringResource(it) },
            text = alert.messageText ?: alert.message?.let { stringResource(it) },
            confirmText = alert.positiveActionTextRes, onConfirm = alert.positiveAction,
            dismissText = alert.negativeActionTextRes, onDismiss = alert.negativeAction,
        )
    }
}

/** The logo screens' host ([ImageGenerationActions]) as the generation view model's handler (and the image builder's). */
internal class GenerationActionHandler(
    private val actions: ImageGenerationActions,
    private val displayName: String,
    private val usageLimitReached: Boolean,
) : ImageAiActionHandler {
    /**
     * submit, regenerate and retry all end in the same actions.refresh() call, whatever their
     * arguments.
     */
    override fun submit() = actions.refresh()
    /**
     * isBusy passes the host's flag straight through, while isRunning below is always its
     * negation.
     */
    override fun isBusy(): Boolean = actions.isBusy()
    // The screen takes a result while its host is there (the host is busy only once it is gone)
    override val isRunning: Boolean get() = !actions.isBusy()
    override fun onInsufficientCredits() = actions.onNoTokens()
    /**
     * With no result, no availability, no cache and no error retry, the view model gets no
     * shortcut from this handler and goes through the repository.
     */
    override fun hasResult(): Boolean = false
    override suspend fun isAvailable(prompt: String): Boolean = false
    override fun cacheImage(imageUrl: String, requestBody: String) = Unit
    /**
     * Mirrors restartEnabled in imageAiGenerationScreen, since both come from the negated
     * usageLimitReached.
     */
    override fun canRegenerate(): Boolean = !usageLimitReached
    override fun regenerate(regenerate: Boolean) = actions.refresh()
    override suspend fun retryOnError(requestBody: String, imageUrl: String, errorCode: Int?): Boolean = false
    override fun retry() = actions.refresh()
    /**
     * Cancelling and clearing leave the host untouched.
     */
    override fun cancel() = Unit
    override fun clear() = Unit
    /**
     * Using a result opens the editor with the thumbnail first and the full image second, and the
     * third argument is always null. The width and height are dropped, and an empty display name
     * is sent as null.
     */
    override fun logUsage(imageUrl: String?, thumbUrl: String?, width: Int?, height: Int?, mode: UsageMode) =
        actions.openEditor(thumbUrl, imageUrl, null, displayName.takeIf { it.isNotEmpty() }, mode)
}
