/*
 * Builds the logo generator screen in Compose. LogoAiMainScreen gets a keyed LogoAiMainViewModel,
 * pushes values from the host into it, collects its state and passes both to
 * LogoAiMainScreenContent. The content shows either the upload panel or the AI form, based on the
 * isLoading flag (fed from isUserUsageLimited) and the state's isUploadScreenOpen. Field edits,
 * switches and style choices go to the view model, and its new state comes back through
 * collectAsState to recompose the views. Color picking and uploading are handed to the
 * ImageGenerationActions channel, and the private onTokenExpired extension links the repository's
 * token handler to the base channel's silent login.
 */
package com.dorderio.multiplatform.feature.logoAi.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.dp
import com.dorderio.multiplatform.feature.core.channel.ImageGenerationActions
import coil3.compose.SubcomposeAsyncImage
import com.dorderio.multiplatform.data.core.account.interceptor.TokenExpiredHandler
import com.dorderio.multiplatform.data.core.util.toHexString
import com.dorderio.multiplatform.data.imageAi.AiGenerationRepository
import com.dorderio.multiplatform.data.imageAi.AiRemoteDataSource
import com.dorderio.multiplatform.data.imageAi.AiServiceFactory
import com.dorderio.multiplatform.feature.core.component.CustomRoundedButton
import com.dorderio.multiplatform.feature.core.component.CustomSwitchButton
import com.dorderio.multiplatform.feature.core.component.StylePicker
import com.dorderio.multiplatform.feature.core.component.inputFieldWithTitle
import com.dorderio.multiplatform.feature.logoAi.vm.LogoAiMainViewModel
import com.dorderio.multiplatform.feature.logoAi.vm.LogoAiViewState
import dev.icerock.moko.mvvm.compose.getViewModel
import dev.icerock.moko.mvvm.compose.viewModelFactory
import network.createApiClient
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import platform.isAlternativeApp
import app.resources.Res
import app.resources.addBrandIndustry
import app.resources.addBusinessLogo
import app.resources.addCompanyName
import app.resources.betterLogoInstructions
import app.resources.companyNameStyle
import app.resources.describeYourLogoToGetBetterResults
import app.resources.generateLogo
import app.resources.icAdd
import app.resources.icAi
import app.resources.icClose
import app.resources.icCrownCircle
import app.resources.icDiamondCircle
import app.resources.icKeyboardArrowDown
import app.resources.icMagicWand
import app.resources.industryLabel
import app.resources.insertStyleOf
import app.resources.inspireMe
import app.resources.logoColor
import app.resources.luxuryAndElegant
import app.resources.serverConnectionIssue
import app.resources.upload
import app.resources.useAi
import app.resources.weCouldNotProcessYourRequestAtThisTime
import styles.LogoStyles
import theme.AppTheme
import theme.MultiplatformColorScheme
import theme.toColorLong
import com.dorderio.multiplatform.feature.core.channel.AiOptions as BaseChannel
import com.dorderio.multiplatform.feature.core.component.noRippleClickable

/**
 * Entry point for the host: draws the whole screen in the given light and dark schemes and returns
 * the view model, so the caller can keep driving the same instance the screen renders from.
 */
@Composable
fun LogoAiMainScreen(isUserUsageLimited: Boolean, isCompact: Boolean, lightColorScheme: MultiplatformColorScheme, darkColorScheme: MultiplatformColorScheme, featureChannel: ImageGenerationActions,
    baseChannel: BaseChannel, industry: String, companyName: String, title: String?, bottomSpacing: Int, color: Long? = null): LogoAiMainViewModel {
    // These values are read on every composition, but only the factory below uses them, and it
    // runs only when a new view model is built.
    val language = Locale.current.language
    val connectionErrorText = stringResource(Res.string.serverConnectionIssue)
    val requestErrorText = stringResource(Res.string.weCouldNotProcessYourRequestAtThisTime)
    val styleText = stringResource(Res.string.insertStyleOf)
    // Because the key is fixed, later compositions get the stored view model back. The API client,
    // service and repository are created only when that first instance is built.
    val viewModel = getViewModel(key = "logoai-main-screen", factory = viewModelFactory {
        val apiClient = createApiClient()
        val aiService = AiServiceFactory().create(apiClient)
        // The repository's TokenExpiredHandler gets a reference to onTokenExpired bound to
        // baseChannel, so refused requests are routed to that channel's silent login.
        LogoAiMainViewModel(featureChannel, baseChannel, language, connectionErrorText, requestErrorText, styleText,
            AiGenerationRepository(AiRemoteDataSource(aiService), TokenExpiredHandler(baseChannel::onTokenExpired)))
    })
    // Each new state emitted by the view model recomposes everything below through this delegate.
    val viewState by viewModel.state.collectAsState()
    val focusManager = LocalFocusManager.current

    // Values handed in by the host are pushed into the view model
    if (color != null) {
        // This call sits outside any effect, so it runs on every recomposition while the host
        // passes a non-null color, not just once.
        viewModel.setColor(color)
    }
    if (isUserUsageLimited) {
        // This also runs on every recomposition while the flag is true, so the host's industry is
        // written again through setDescription each time the screen recomposes.
        viewModel.setDescription(industry)
    }
    // An empty company name from the host leaves the current input untouched. A non-empty one
    // replaces it whenever the host value changes.
    LaunchedEffect(companyName) {
        if (companyName.isNotEmpty()) {
            viewModel.updateCompanyNameInput(companyName)
        }
    }

    AppTheme(lightColorScheme, darkColorScheme) {
        Surface(modifier = Modifier.fillMaxSize()) {
            // Tapping outside of an input field clears the focus
            Box(modifier = Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures(onTap = { focusManager.clearFocus() }) }) {
                // isUserUsageLimited arrives here as isLoading. A non-null title only sets
                // hideLabels and is not used for anything else.
                LogoAiMainScreenContent(isLoading = isUserUsageLimited, isCompact = isCompact, bottomSpacing = bottomSpacing, hideLabels = title != null, viewState = viewState, viewModel = viewModel,
                    featureChannel = featureChannel)
            }
        }
    }
    return viewModel
}

/**
 * Lays out the optional AI/upload switch and then one of the two panels in a full-size column.
 */
@Composable
fun LogoAiMainScreenContent(isLoading: Boolean, isCompact: Boolean, bottomSpacing: Int, hideLabels: Boolean, viewState: LogoAiViewState, viewModel: LogoAiMainViewModel, featureChannel: ImageGenerationActions) {
    val verticalPadding = 12.dp
    val checkedColor = MaterialTheme.colorScheme.secondary
    val uncheckedColor = MaterialTheme.colorScheme.onSecondary
    // Compact mode drops the top padding. The bottom padding stays at 12dp in both modes.
    Column(modifier = Modifier.fillMaxSize().padding(top = if (isCompact) 0.dp else verticalPadding, bottom = verticalPadding), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally) {
        // The switch exists only when isLoading is true. It is checked while the upload panel is
        // closed, and toggling it calls setPanelOpen with the inverse, so unchecking opens the
        // upload panel.
        if (isLoading) {
            // Switches between generating a logo with AI and uploading one
            CustomSwitchButton(Modifier.padding(16.dp), stringResource(Res.string.useAi), Res.drawable.icAi, stringResource(Res.string.addBusinessLogo), null, checkedColor, uncheckedColor,
                !viewState.isUploadScreenOpen, { viewModel.setPanelOpen(!it) })
        }
        // Both conditions must hold. With isLoading false the AI form is shown even if the state
        // still has isUploadScreenOpen set.
        if (viewState.isUploadScreenOpen && isLoading) {
            UploadLogoView(viewState = viewState, featureChannel = featureChannel)
        } else {
            // The flags are passed under new names: isLoading becomes isUserUsageLimited and
            // isCompact becomes isAnyGenerating. The weight modifier is built here because weight
            // is only available in ColumnScope, and AiLogoView's children are emitted into this
            // Column.
            AiLogoView(isUserUsageLimited = isLoading, isAnyGenerating = isCompact, bottomSpacing = bottomSpacing, hideLabels = hideLabels, viewState = viewState, viewModel = viewModel,
                featureChannel = featureChannel, weightModifier = Modifier.weight(1f))
        }
    }
}

/**
 * Emits the form fields directly into the caller's column. Text changes go to the view model, and
 * the color row goes to featureChannel.
 */
@Composable
fun AiLogoView(isUserUsageLimited: Boolean, isAnyGenerating: Boolean, bottomSpacing: Int, hideLabels: Boolean, viewState: LogoAiViewState, viewModel: LogoAiMainViewModel, featureChannel: ImageGenerationActions, weightModifier: Modifier) {
    // The industry field appears only when both flags are false. For example, a compact layout or
    // a usage-limited user never sees it.
    if (!isUserUsageLimited && !isAnyGenerating) {
        // With hideLabels the title is dropped and the label text is used as the placeholder
        // instead.
        val industryTitle = if (hideLabels) null else Res.string.industryLabel
        inputFieldWithTitle(text = viewState.industry, height = 50.dp, title = industryTitle, placeholder = if (hideLabels) Res.string.industryLabel else Res.string.addBrandIndustry, readOnly = false,
            onValueChange = { viewModel.setDescription(it) }, imeAction = ImeAction.Next, singleLine = true, enabled = true)
    }

    // Wraps the company name field so a switch can be drawn on top of it.
    Box(contentAlignment = Alignment.TopStart) {
        inputFieldWithTitle(text = viewState.companyNameInput, height = 50.dp, title = if (hideLabels) null else Res.string.companyNameStyle,
            placeholder = if (hideLabels) Res.string.companyNameStyle else Res.string.addCompanyName, readOnly = false, onValueChange = { viewModel.updateCompanyNameInput(it) },
            imeAction = ImeAction.Next, singleLine = true, enabled = true)

        // Embedded Switch
        if (!isAlternativeApp() && viewState.companyNameInput.isNotEmpty()) {
            // The switch is shown only outside the alternative app and only once a name has been
            // typed. Aligning it to BottomEnd with end and bottom padding places it inside the
            // field. It toggles includeCompanyName through setInclude.
            Switch(checked = viewState.includeCompanyName, onCheckedChange = { viewModel.setInclude(it) }, modifier = Modifier.padding(end = 25.dp, bottom = 8.dp).align(Alignment.BottomEnd),
                colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = MaterialTheme.colorScheme.secondary, uncheckedThumbColor = Color.White,
                    uncheckedTrackColor = Color.LightGray))
        }
    }

    // The description field. maxLength comes from the view state, so the limit can change at run
    // time.
    inputFieldWithTitle(text = viewState.descriptionInput, height = if (isAlternativeApp()) 160.dp else 120.dp, title = if (hideLabels) null else Res.string.describeYourLogoToGetBetterResults,
        placeholder = Res.string.luxuryAndElegant, maxLength = viewState.inputLimit, readOnly = false, onValueChange = { viewModel.updateInput(it) }, imeAction = ImeAction.Done,
        singleLine = false, enabled = isUserUsageLimited, actionText = if (isAlternativeApp()) Res.string.inspireMe else null, actionIcon = Res.drawable.icMagicWand,
        onActionClick = viewModel::generateExampleQuery)

    // Logo color row, opens the color picker with the current color
    Row(modifier = Modifier.padding(top = 8.dp).padding(horizontal = 16.dp).fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
        .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(12.dp)).padding(horizontal = 8.dp, vertical = 6.dp)
        .noRippleClickable(onClick = { featureChannel.onLogoColorClicked(viewState.color?.toColorLong()) }), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        // Receives the possibly null color unchanged from the state.
        LogoColorIndicator(viewState.color)
        // With no color set, only the label is shown. Otherwise the hex text has "#FF" replaced by
        // "#", so "#FF3366CC" is shown as "#3366CC".
        Text(text = stringResource(Res.string.logoColor) + (viewState.color?.let { " " + it.toHexString().replace("#FF", "#") } ?: ""), modifier = Modifier.padding(horizontal = 8.dp),
            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        // Takes the free width so the arrow icon sits at the right end of the row.
        Spacer(modifier = Modifier.weight(1f))
        Icon(painter = painterResource(Res.drawable.icKeyboardArrowDown), contentDescription = null, tint = MaterialTheme.colorScheme.onSurface)
    }

    // Which style list is offered depends on the app variant. Whether any style is enabled follows
    // hideLabels.
    StylePicker(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), anyStyleEnabled = hideLabels, showBackground = true,
        artStyles = if (isAlternativeApp()) LogoStyles.alternativeStyles else LogoStyles.defaultStyles, selectedStyle = viewState.artStyle, onStyleSelected = { viewModel.setArtStyle(it) })

    // The generate button and bottom spacing are drawn only when isUserUsageLimited is false.
    if (!isUserUsageLimited) {
        // The weight(1f) spacer takes the column's leftover height, which pushes the button to the
        // bottom of the screen.
        Spacer(weightModifier)
        // Enabled comes from the state's isGenerateButtonEnabled, and the click is forwarded to
        // the view model's stopGeneration.
        CustomRoundedButton(modifier = Modifier.padding(top = 16.dp).padding(horizontal = 16.dp).fillMaxWidth(), text = stringResource(Res.string.generateLogo),
            enabled = viewState.isGenerateButtonEnabled, icon = if (viewState.locked) {
                // A locked state adds a badge icon: a crown in the alternative app, a diamond
                // otherwise. Unlocked buttons have no icon.
                if (isAlternativeApp()) Res.drawable.icCrownCircle else Res.drawable.icDiamondCircle
            } else null, iconTint = Color.Unspecified, onClick = viewModel::stopGeneration)
        // bottomSpacing is read as dp. Zero or negative values add no spacer.
        if (bottomSpacing > 0) Spacer(modifier = Modifier.height(bottomSpacing.dp))
    }
}

/**
 * Shows the upload target: an add button before any image exists, or the current image, which can
 * be tapped to choose another.
 */
@Composable
fun UploadLogoView(viewState: LogoAiViewState, featureChannel: ImageGenerationActions) {
    Column(modifier = Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = stringResource(Res.string.upload), modifier = Modifier.padding(15.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        // The fixed 170dp square keeps the button and the preview the same size.
        Box(modifier = Modifier.size(170.dp, 170.dp).border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(10.dp)), content = {
            if (viewState.thumbUrl == null && viewState.imageUrl == null) {
                // Used only while both URLs are null. The transparent container leaves just the
                // add icon inside the bordered box.
                Button(onClick = featureChannel::onUploadLogoClicked, modifier = Modifier.fillMaxSize(), colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent), content = {
                    Icon(painter = painterResource(Res.drawable.icAdd), contentDescription = null)
                })
            } else {
                // The thumbnail URL is preferred, with imageUrl used when there is no thumbnail.
                // Tapping the image calls onUploadLogoClicked again, and a spinner or a close icon
                // is shown while loading or after a failure.
                SubcomposeAsyncImage(model = viewState.thumbUrl ?: viewState.imageUrl, contentDescription = null,
                    modifier = Modifier.fillMaxSize().noRippleClickable(onClick = featureChannel::onUploadLogoClicked).aspectRatio(1f).clip(RoundedCornerShape(10.dp)),
                    loading = { CircularProgressIndicator() }, error = { Icon(painter = painterResource(Res.drawable.icClose), contentDescription = null) }, alignment = Alignment.Center)
            }
        })
        // Guidance text shown under the box in both the empty and the filled state.
        Text(text = stringResource(Res.string.betterLogoInstructions), modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.bodySmall)
    }
}

/** Renews the session after a refused request, as [TokenExpiredHandler] asks; an unknown start time counts as 0. */
private suspend fun BaseChannel.onTokenExpired(timeBeforeAuthorization: Long?, endpoint: String, method: String): Boolean =
    silentLogin(timeBeforeAuthorization ?: 0L, endpoint, method)
