package com.dorderio.app.fragments.editor

/**
 * Each event wraps its payload in private fields behind getters, so callers read values only
 * through these methods.
 */
sealed interface AiSearchEvent {

    data object FocusOnInput : AiSearchEvent

    data class SendInsertEvent(private val text: String) : AiSearchEvent {
        fun getContent(): String {
            return text
        }
    }

    data class SaveAiSearchResult(private val text: String) : AiSearchEvent {
        fun getContent(): String {
            return text
        }
    }

    data object InsufficientCredits : AiSearchEvent

    data object Expand : AiSearchEvent

    data object Back : AiSearchEvent

    data object HideKeyboard : AiSearchEvent

    /**
     * Carries both a reason and an error text, so the form gets the two strings as separate
     * values.
     */
    data class ShowFeedbackForm(
        private val reason: String,
        private val error: String
    ) : AiSearchEvent {
        fun getReasonText(): String {
            return reason
        }

        fun getErrorText(): String {
            return error
        }
    }
}
