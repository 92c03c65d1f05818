package com.dorderio.app.feature.imageAi

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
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
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.activeCompanyId
import com.dorderio.app.utilities.canUseAi
import com.dorderio.app.utilities.hasAiAccess
import com.dorderio.app.utilities.hasAiCredits
import com.dorderio.app.utilities.userId
import com.dorderio.multiplatform.feature.core.channel.AiOptions
import com.dorderio.multiplatform.feature.core.channel.ImageGenerationActions
import com.dorderio.multiplatform.feature.core.model.UsageMode
import com.dorderio.multiplatform.feature.logoAi.view.ImageGenerationContent
import com.dorderio.multiplatform.feature.logoAi.view.LogoAiMainScreen
import com.dorderio.multiplatform.feature.logoAi.vm.LogoAiMainViewModel
import theme.MultiplatformColorScheme

/**
 * The AI logo screen of [handler]: the logo form ([LogoAiMainScreen]) and, once a generation is asked for (by the
 * form's button or by the handler), the generation screen over it, which sends the request to the AI service.
 */
@Composable
internal fun AiLogoScreen(handler: AiScreenHandler) {
    val channel = remember(handler) { AiScreenChannel(handler) }
    Box(modifier = Modifier.fillMaxSize()) {
        // The form scrolls where it is taller than the screen (its column fills only the height it is given)
        lateinit var model: LogoAiMainViewModel
        Box(modifier = Modifier.verticalScroll(rememberScrollState())) {
            model = LogoAiMainScreen(
                isUserUsageLimited = false, isCompact = !handler.fullScreen,
                lightColorScheme = MultiplatformColorScheme(lightColorScheme()), darkColorScheme = MultiplatformColorScheme(darkColorScheme()),
                featureChannel = channel, baseChannel = channel, industry = handler.industry ?: "", companyName = "",
                title = null, bottomSpacing = 0, color = handler.selectedColor?.toLong()?.and(0xFFFFFFFFL)
            )
        }
        channel.model = model
        val state = model.state.collectAsState()

        // A prompt the screen was opened with fills the description; a generation the handler asks for opens the
        // generation screen as the form's button does.
        LaunchedEffect(model, handler.prompt) { handler.prompt?.let { model.updateInput(it) } }
        LaunchedEffect(model, handler.generationRequest) { if (handler.generationRequest > 0) model.stopGeneration() }

        AnimatedVisibility(visible = state.value.isGenerationScreenOpen, enter = fadeIn(), exit = fadeOut()) {
            Surface(modifier = Modifier.fillMaxSize()) {
                ImageGenerationContent(
                    model = model, isOnboarding = handler.isAiWizardAction, title = "", titleRes = 0,
                    isPremium = !channel.isLocked(), onImageGenerationActions = channel, aiOptions = channel, state = state,
                ).renderImageGeneration(this@AnimatedVisibility)
            }
        }
    }
}

/** The handler as the logo screens' host and as their account options: the app's AI service and the signed-in user. */
internal class AiScreenChannel(private val handler: AiScreenHandler) : ImageGenerationActions, AiOptions {
    var model: LogoAiMainViewModel? = null

    override fun baseUrl(): String = AppConfig.aiUrl.removeSuffix("/")

    override fun brandId(): Long = activeCompanyId

    override fun ownerId(): Long = userId?.toLongOrNull() ?: 0L

    override fun isLocked(): Boolean = !canUseAi()

    override fun isUsageLocked(): Boolean = !hasAiAccess() && !hasAiCredits()

    override suspend fun silentLogin(timeBeforeAuthorization: Long, endpoint: String, method: String): Boolean =
        Dorderio.userRepository.refreshToken()?.success == true

    // Busy only once the host screen is gone
    override fun isBusy(): Boolean = !handler.isAvailable()

    override fun refresh() = handler.onGenerationScreenChanged(model?.isReady() == true)

    override fun onCompanyNameChanged(name: String) = Unit

    override fun onGenerated() = Analytics.logEvent("AI logo description generated", mapOf("flow" to (handler.flow?.name ?: "")))

    override fun onNoTokens() = handler.onNoCredits()

    override fun openEditor(thumbUrl: String?, savedUrl: String?, generatorId: String?, displayName: String?, usageMode: UsageMode) =
        handler.onLogoGenerated(savedUrl, thumbUrl, displayName)

    override fun close() = handler.hide()

    override fun onLogoColorClicked(color: Long?) = handler.pickColor(color?.toInt())

    // The host's own pages hold the upload
    override fun onUploadLogoClicked() = handler.hide()

    override fun getStatusMessage(): String? = null
}
