/*
 * Draws the logo-generation form inside an animated slot: a black or white box that clears focus
 * on tap, an optional gradient header image, a 56dp action row and then LogoAiMainScreenContent.
 * Whether a gradient painter exists drives three things: whether the image is drawn, the text
 * color and a flag passed to the content. renderContent builds a new slot on each call and invokes
 * it at once. It passes isOnboarding as hideActions, isPremium as showStatusText and titleRes as
 * mode, by position.
 */
package com.dorderio.multiplatform.feature.logoAi.view

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.components.actionButton
import app.platform.isFluer
import app.platform.scrollableOnIos
import app.resources.Res
import app.resources.aiBackgroundGradientDark
import app.resources.aiBackgroundGradient
import app.resources.useAi
import com.dorderio.multiplatform.feature.core.channel.ImageGenerationActions
import com.dorderio.multiplatform.feature.logoAi.vm.LogoAiMainViewModel
import com.dorderio.multiplatform.feature.logoAi.vm.LogoAiViewState
import org.jetbrains.compose.resources.painterResource

/**
 * Every setting is fixed at construction, so only state.value and the theme can change between
 * recompositions of one instance.
 */
class LogoAiMainScreenAnimatedSlot(private val focusManager: FocusManager, private val hideActions: Boolean, private val showStatusText: Boolean, private val mode: Int, private val model: LogoAiMainViewModel, private val actions: ImageGenerationActions, private val state: State<LogoAiViewState>) {
    @Composable
    operator fun invoke(sloth: AnimatedVisibilityScope) {
        // This is read once and reused for the background, the gradient variant and the text
        // color, so all three follow the same theme.
        val isDarkMode = isSystemInDarkTheme()

        Box(modifier = Modifier
            .scrollableOnIos()
            .background(if (isDarkMode) Color.Black else Color.White)
            .pointerInput(Unit) {
                // A tap anywhere in the box takes focus away from whatever holds it, such as a
                // text field in the content below.
                detectTapGestures(onTap = { focusManager.clearFocus() })
            }
        ) {
            val isFluer = isFluer()
            // The gradient is used only when isFluer() is true; otherwise it stays null, so no
            // image is drawn and the normal onSurface color is kept.
            val gradientImgRes = when {
                !isFluer -> null
                isDarkMode -> Res.drawable.aiBackgroundGradientDark
                else -> Res.drawable.aiBackgroundGradient
            }

            // A null painter means there is no header image, and that one null check is reused
            // below instead of re-testing isFluer.
            val painter = gradientImgRes?.let { painterResource(it) }
            if (painter != null) {
                Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth()
                        .aspectRatio(painter.intrinsicSize.width / painter.intrinsicSize.height)
                        .clip(RoundedCornerShape(
                            topStart = 12.dp,
                            topEnd = 12.dp,
                            bottomStart = 0.dp,
                            bottomEnd = 0.dp,
                        )),
                    contentScale = ContentScale.Fit
                )
            }

            // White is chosen only for a gradient in light mode; with a dark-mode gradient or no
            // gradient, the theme's onSurface color is used.
            val contentColor = if ((painter != null) && !isDarkMode) Color.White else MaterialTheme.colorScheme.onSurface

            Column(modifier = Modifier.padding(bottom = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                if (!hideActions) {
                    // The row keeps a fixed 56dp height whether it shows text or a button, so the
                    // content below does not shift between the two.
                    Box(Modifier.height(56.dp).padding(horizontal = 16.dp).fillMaxWidth()) {
                        // Status text replaces the button only when showStatusText is true and
                        // getStatusMessage returns non-null.
                        val statusMessage = if (showStatusText) actions.getStatusMessage() else null
                        if (statusMessage != null) {
                            Text(
                                statusMessage,
                                modifier = Modifier.align(Alignment.Center),
                                color = contentColor,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.headlineMedium,
                            )
                        } else {
                            // The button appears when showStatusText is false or the message is
                            // null; clicking it closes through the view model, as
                            // CloseGenerationClickAction does.
                            actionButton(Res.string.useAi, actions.getStatusMessage(), contentColor) {
                                model.onClose()
                            }
                        }
                    }
                }
                // Reading state.value here subscribes this composition to the state, so new view
                // states redraw the content; painter != null tells it a gradient header is
                // present.
                LogoAiMainScreenContent(hideActions, showStatusText, mode, painter != null, state.value, model, actions)
            }
        }
    }
}

/** The form side of the logo screens: one [LogoAiMainScreenAnimatedSlot] shown in the fade [content] runs. */
@Composable
internal fun renderContent(content: AnimatedVisibilityScope, focusManager: FocusManager, isOnboarding: Boolean, isPremium: Boolean, titleRes: Int, model: LogoAiMainViewModel,
    onImageGenerationActions: ImageGenerationActions, state: State<LogoAiViewState>) =
    LogoAiMainScreenAnimatedSlot(focusManager, isOnboarding, isPremium, titleRes, model, onImageGenerationActions, state)(content)
