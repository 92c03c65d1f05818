package com.dorderio.multiplatform.feature.core.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.Modifier

/** Clickable without the pressed ripple, as for the taps an input field passes on to itself. */
fun Modifier.noRippleClickable(
    interactionSource: MutableInteractionSource? = null,
    onClick: () -> Unit
): Modifier = clickable(interactionSource = interactionSource, indication = null, onClick = onClick)

/** A selectable item of a list or grid, such as a style or aspect ratio card, with the ripple. */
fun Modifier.clickableItem(onClick: () -> Unit): Modifier = clickable(onClick = onClick)

/** A tappable icon area, such as a toolbar button; the ripple is bounded by the clip before it. */
fun Modifier.clickableArea(onClick: () -> Unit): Modifier = clickable(onClick = onClick)

/** Clickable only when [onClick] is given; otherwise the modifier is unchanged. */
fun Modifier.optionalClickable(onClick: (() -> Unit)?): Modifier =
    if (onClick != null) clickable(onClick = onClick) else this
