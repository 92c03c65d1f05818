package com.dorderio.app.fragments.editor

/**
 * One-off effects the AI text view model sends to its fragment. Payloads are readable as
 * properties and through their getters.
 */
sealed interface AiSearchEvent {

    data object FocusOnInputEvent : AiSearchEvent

    data class SendInsertEvent(val text: String) : AiSearchEvent {
        fun getContent(): String {
            return text
        }
    }

    data class SaveAiSearchResultEvent(val text: String) : AiSearchEvent {
        fun getContent(): String {
            return text
        }
    }

    data object InsufficientCreditsEvent : AiSearchEvent

    data object ExpandEvent : AiSearchEvent

    data object BackEvent : AiSearchEvent

    data object HideKeyboardEvent : AiSearchEvent

    /**
     * Carries both a reason and an error text, so the form gets the two strings as separate
     * values.
     */
    data class ShowFeedbackFormEvent(
        val reason: String,
        val error: String
    ) : AiSearchEvent {
        fun getReasonText(): String {
            return reason
        }

        fun getErrorText(): String {
            return error
        }
    }
}
