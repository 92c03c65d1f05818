package com.dorderio.multiplatform.feature.core.model

import org.jetbrains.compose.resources.StringResource

/**
 * An alert an AI screen shows over its content: a title, a message (as a string resource, or as
 * text when the server gave one), and up to two buttons with their labels and actions. A button
 * without a label is not shown.
 */
data class AiAlert(
    val title: StringResource? = null,
    val message: StringResource? = null,
    val messageText: String? = null,
    val positiveActionTextRes: StringResource? = null,
    val positiveAction: () -> Unit = {},
    val negativeActionTextRes: StringResource? = null,
    val negativeAction: () -> Unit = {},
)
