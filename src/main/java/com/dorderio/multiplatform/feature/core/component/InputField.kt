/*
 * Draws a rounded, bordered text field with a tappable placeholder overlay shown only while the
 * text is empty. The caller owns the text: the field always displays the input parameter, and each
 * edit updates a local empty flag before being passed to onValueChanged. Focus changes drive the
 * border color and the onGainFocus/onLoseFocus callbacks. The keyboardAction value decides what
 * the keyboard's action key does: Send hides the keyboard and submits, Done clears focus, and any
 * other action gets the default behavior.
 */
package com.dorderio.multiplatform.feature.core.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorderio.multiplatform.feature.core.component.noRippleClickable
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import app.resources.Res
import app.resources.optional

/**
 * The text is hoisted, so a caller that does not feed onValueChanged back into input will see
 * typed characters revert.
 */
@Composable
fun InputField(
    input: String,
    height: Dp,
    modifier: Modifier = Modifier,
    placeholder: StringResource? = null,
    onValueChanged: (String) -> Unit = {},
    onSubmit: () -> Unit,
    keyboardAction: ImeAction,
    focusManager: SoftwareKeyboardController? = null,
    singleLine: Boolean,
    appendPlaceholder: Boolean,
    bottomPadding: Dp = 0.dp,
    onGainFocus: () -> Unit,
    onLoseFocus: () -> Unit,
) {
    // Keyed on input, so the flag is recomputed whenever the caller passes new text, for example
    // text cleared from outside after a submit; onValueChange also sets it right away.
    var isEmpty by remember(input) { mutableStateOf(input.isEmpty()) }
    // The field and the placeholder overlay share this requester, so tapping the placeholder moves
    // focus into the field underneath.
    val focusRequester = remember { FocusRequester() }
    val localFocusManager = LocalFocusManager.current

    // The secondary color is used for the focused border and the cursor, and outline is used for
    // the unfocused border.
    val primaryBackground = MaterialTheme.colorScheme.secondary
    val outlineColor = MaterialTheme.colorScheme.outline
    // Not keyed on input, so the focus highlight survives text changes; the Done action also sets
    // it to false directly.
    var isFocused by remember { mutableStateOf(false) }

    // The outer box paints the background and border, and its 16/12 dp padding insets both the
    // field and the placeholder from that border.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(
                color = MaterialTheme.colorScheme.surface,
                shape = RoundedCornerShape(12.dp)
            )
            .border(
                width = 1.dp,
                color = if (isFocused) primaryBackground else outlineColor,
                shape = RoundedCornerShape(12.dp)
            )
            .padding(
                horizontal = 16.dp,
                vertical = 12.dp
            ),
        contentAlignment = Alignment.Center
    ) {


        // In single-line mode, wrapContentHeight lets the line measure its own height and sits it
        // vertically centered inside the fixed height.
        BasicTextField(
            value = input,
            onValueChange = {
                isEmpty = it.isEmpty()
                onValueChanged(it)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .padding(bottom = bottomPadding)
                .then(if (singleLine) Modifier.wrapContentHeight() else Modifier)
                .focusRequester(focusRequester)
                .onFocusChanged { f ->
                    isFocused = f.hasFocus
                    // The border follows hasFocus, while the callbacks follow isFocused, so any
                    // focus event without direct focus runs onLoseFocus.
                    if (f.isFocused)
                        onGainFocus()
                    else
                        onLoseFocus()
                },
            textStyle = MaterialTheme.typography.titleMedium,
            singleLine = singleLine,
            keyboardOptions = KeyboardOptions.Default.copy(
                imeAction = keyboardAction
            ),
            keyboardActions = when (keyboardAction) {
                // Supports dismissing the keyboard when a send action is detected
                ImeAction.Send -> KeyboardActions(onSend = {
                    focusManager?.hide()
                    onSubmit()
                })

                // Supports clearing focus when a text input done action is detected
                ImeAction.Done -> KeyboardActions(onDone = {
                    localFocusManager.clearFocus()
                    focusManager?.hide()
                    isFocused = false
                    onLoseFocus()
                })

                else -> KeyboardActions.Default
            },
            cursorBrush = SolidColor(primaryBackground),
        )
        // Drawn after the field so the overlay sits on top and catches taps, and it disappears as
        // soon as the text becomes non-empty.
        if (isEmpty) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .then(if (singleLine) Modifier.wrapContentHeight() else Modifier)
                    .noRippleClickable(
                        interactionSource = null,
                        onClick = focusRequester::requestFocus
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                // With a null placeholder, the overlay still covers the field and still forwards
                // taps to it, but shows no text.
                placeholder?.let {
                    // With appendPlaceholder set, the localized optional label follows the
                    // placeholder after one space.
                    Text(
                        text = if (appendPlaceholder) "${stringResource(it)} ${stringResource(Res.string.optional)}"
                        else stringResource(it),
                        style = MaterialTheme.typography.titleMedium.copy(
                            color = MaterialTheme.colorScheme.onBackground
                        ),
                        textAlign = TextAlign.Start
                    )
                }
            }
        }
    }
}
