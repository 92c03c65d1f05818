/*
 * Draws a titled text input: an optional header row with a title, an "optional" marker and a
 * character counter, then an InputField with an optional bordered hint chip laid over its bottom
 * edge. Whether the header is shown sets the top padding given to the field and the Box height.
 * Whether a hint is given sets the bottom padding passed to InputField, so typed text stays above
 * the chip. maxLines also drives the keyboard: 1 makes the field single-line with Next, and any
 * other value gives Done. The lowercase wrapper below maps a simpler parameter set onto this,
 * clipping input to maxLength and dropping edits while readOnly.
 */
package com.dorderio.multiplatform.feature.core.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dorderio.multiplatform.feature.core.component.optionalClickable

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import app.resources.Res
import app.resources.optionalInBrackets

/**
 * The opt-in is needed for FlowRow in the header.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
    fun InputFieldWithTitle(
        input: String,
        height: Dp,
        title: StringResource? = null,
        placeholder: StringResource? = null,
        maxLength: Int? = null,
        showCounter: Boolean,
        onInputChange: (String) -> Unit,
        onImeSendAction: () -> Unit = {},
        maxLines: Int,
        isError: Boolean,
        showOptional: Boolean,
        hint: StringResource? = null,
        icon: DrawableResource? = null,
        onHintTap: (() -> Unit)? = null,
        onDoneAction: () -> Unit = {},
        onNextAction: () -> Unit = {}
    ) {
        // && binds tighter than ||, so the header appears for any title, or for a counter that
        // also has a limit. With no title, showCounter true and maxLength null, this is false and
        // the field starts at the top.
        val showTopSection = title != null || showCounter && maxLength != null
        // The same amount is added to the Box height below, so the field itself keeps its full
        // height. For example, a 56.dp field under a header sits in a 74.dp Box.
        val paddingTop = if (showTopSection) 18.dp else 0.dp
        // This one value both sizes the hint chip and feeds the reserved bottom padding, 4.dp +
        // 32.dp = 36.dp, so the two stay in step if it changes.
        val bottomHintHeight = 32.dp
        // Reserves space at the bottom of the input field for the hint row
        val inputFieldHintPadding: Dp = if (hint != null) 4.dp + bottomHintHeight else 0.dp
        // Without a title, the header has nowhere to put the "optional" marker. In that case it is
        // appended to the placeholder through appendPlaceholder instead.
        val inputFieldOptionalText = showOptional && title == null

        Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
        ) {
            if (showTopSection) {
                // FlowRow lets the title, marker and counter wrap onto a second line on narrow
                // widths instead of clipping.
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.Start
                ) {
                    if (title != null) {
                        val titleText = stringResource(title)
                        Text(
                            text = titleText,
                            style = MaterialTheme.typography.headlineSmall
                        )
                        // The marker is shown here only next to a title. The title-less case is
                        // covered by inputFieldOptionalText.
                        if (showOptional) {
                            Text(
                                text = stringResource(Res.string.optionalInBrackets),
                                modifier = Modifier.padding(start = 4.dp),
                                color = MaterialTheme.colorScheme.onBackground,
                                style = MaterialTheme.typography.headlineSmall
                            )
                        }
                    }
                    // This test matches the second half of showTopSection, so the counter never
                    // shows without a limit to count against.
                    if (showCounter && maxLength != null) {
                        // The weighted spacer takes the rest of the line and pushes the counter to
                        // the right end.
                        Spacer(Modifier.weight(1f))
                        // The count uses the trimmed length, so surrounding spaces are not
                        // counted. For example, " ab " shows 2, even though the wrapper's
                        // take(maxLength) clips the untrimmed text.
                        SymbolCounter(
                            count = input.trim().length,
                            total = maxLength,
                        )
                    }
                }
            }
            // The hint chip is aligned to the bottom of this Box, so it overlaps the lower part of
            // the field that bottomPadding keeps empty.
            Box(
                modifier = Modifier.height(height + paddingTop),
                contentAlignment = Alignment.TopStart
            ) {
                val keyboardController = LocalSoftwareKeyboardController.current
                // Single-line mode and the Next/Done action both come from the same maxLines == 1
                // test. onDoneAction is passed as the lose-focus callback, and gaining focus does
                // nothing.
                InputField(
                    input = input,
                    height = height,
                    modifier = Modifier
                        .padding(top = paddingTop)
                        .padding(horizontal = 16.dp),
                    placeholder = placeholder,
                    onValueChanged = onInputChange,
                    onSubmit = onImeSendAction,
                    keyboardAction = if (maxLines == 1) ImeAction.Next else ImeAction.Done,
                    focusManager = keyboardController,
                    singleLine = maxLines == 1,
                    appendPlaceholder = inputFieldOptionalText,
                    bottomPadding = inputFieldHintPadding,
                    onGainFocus = {},
                    onLoseFocus = onDoneAction
                )
                if (hint != null) {
                    // Modifier order matters here. The outer 24/8 padding insets the chip before
                    // the background and border are drawn. The click target sits after the border,
                    // so it covers the whole chip. The last 8/4 padding spaces the content inside
                    // the outline.
                    Row(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(horizontal = 24.dp, vertical = 8.dp)
                            .height(bottomHintHeight)
                            .background(
                                color = MaterialTheme.colorScheme.surface,
                                shape = RoundedCornerShape(6.dp)
                            )
                            .border(
                                1.dp,
                                MaterialTheme.colorScheme.outline,
                                RoundedCornerShape(6.dp)
                            )
                            .optionalClickable(onClick = onHintTap)
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon has no content description, so the hint text alone carries the
                        // meaning for accessibility.
                        if (icon != null) {
                            Icon(
                                painter = painterResource(icon),
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.onSurface
                            )
                        }
                        // The start padding separates the text from the icon, and it is kept even
                        // when there is no icon.
                        Text(
                            text = stringResource(hint),
                            modifier = Modifier.padding(start = 4.dp),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }

/**
 * An [InputFieldWithTitle] as the AI screens call it: single or multi-line by [singleLine] (which also picks the
 * keyboard's Next or Done action, as [imeAction] asks), input ignored while [readOnly], and an optional action row
 * ([actionText], [actionIcon]) that calls [onActionClick]. [enabled] does not stop typing: the logo form passes it
 * false for the description beside its Generate logo button, which needs the description typed.
 */
@Composable
fun inputFieldWithTitle(
    text: String,
    height: Dp,
    title: StringResource?,
    placeholder: StringResource?,
    maxLength: Int? = null,
    readOnly: Boolean,
    onValueChange: (String) -> Unit,
    imeAction: ImeAction,
    singleLine: Boolean,
    @Suppress("UNUSED_PARAMETER") enabled: Boolean,
    actionText: StringResource? = null,
    actionIcon: DrawableResource? = null,
    onActionClick: (() -> Unit)? = null
) = InputFieldWithTitle(
    input = text,
    height = height,
    title = title,
    placeholder = placeholder,
    maxLength = maxLength,
    showCounter = maxLength != null,
    onInputChange = { if (!readOnly) onValueChange(if (maxLength != null) it.take(maxLength) else it) },
    maxLines = if (singleLine || imeAction == ImeAction.Next) 1 else Int.MAX_VALUE,
    isError = false,
    showOptional = false,
    hint = actionText,
    icon = actionIcon,
    onHintTap = onActionClick
)
