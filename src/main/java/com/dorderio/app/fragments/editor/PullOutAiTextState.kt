/*
 * Holds the screen state for an AI text prompt: the user's input and sent request, the AI reply
 * and whether it is shown or reported, and visibility flags for input, request, send icon,
 * collapse and action buttons. Initially the input and send icon are visible, the reply is hidden
 * and all buttons are off.
 */
package com.dorderio.app.fragments.editor

/**
 * currentUserInput can be reassigned in place. Every other field changes only through copy(),
 * which returns a new instance.
 */
data class PullOutAiTextState(
    // User Input and Request States
    var currentUserInput: String = "",
    val finalUserRequest: String = "",

    // AI Response States
    val aiResponse: String = "",
    val isAiResponseVisible: Boolean = false,
    val isAiResponseReported: Boolean = false,

    // Visibility States
    val isSendIconVisible: Boolean = true,
    val isUserInputVisible: Boolean = true,
    val isUserRequestVisible: Boolean = false,
    val isCollapsed: Boolean = false,

    // --- Button Visibility States ---
    val buttonsState: ButtonsState = ButtonsState()
) {
    data class ButtonsState(
        val isGenerateVisible: Boolean = false,
        val isStopGeneratingVisible: Boolean = false,
        val isRetryVisible: Boolean = false,
        val isClearVisible: Boolean = false,
        val isInsertVisible: Boolean = false,
        val isContactUsVisible: Boolean = false,
        val isMentalConcernOkVisible: Boolean = false
    )
}
