/*
 * Builds a prompt from an element's text and the chosen action, sends it through the repository's
 * AI request, and reports progress and outcome as State events on a shared flow. Each write call
 * emits busy, then either the new text or a failure, then free. Nothing is replayed, so a
 * collector must already be subscribed when write is called.
 */
package com.dorderio.app.activity.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorderio.app.Dorderio
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.network.sendAiRequest
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * Rewrites the text of an editor element with the AI text service. While a request runs, the
 * element is reported as busy; the result replaces the element's text or reports the failure.
 */
class AiWriteViewModel : ViewModel() {

    sealed class State {
        /** The element [elementId] is busy ([isLoading]) or free again. */
        data class ElementSelectionChanged(val elementId: String, val isLoading: Boolean) : State()

        data class ElementTextUpdated(val newText: String, val elementId: String) : State()

        data class RequestFailed(val status: Int, val actionType: ElementActionType) : State()
    }

    /**
     * Holds up to five pending events; once full, the oldest is dropped instead of suspending
     * emit, so a slow collector can lose events.
     */
    private val mutableStates = MutableSharedFlow<State>(
        replay = 0,
        extraBufferCapacity = 5,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val states: SharedFlow<State> = mutableStates

    /** Asks the AI to apply [actionType] (rewrite, shorten, fix spelling, ...) to [text]. */
    fun write(text: String, actionType: ElementActionType, elementId: String) {
        // Each call runs in its own coroutine, so writes on several elements can interleave their
        // events; elementId tells them apart.
        viewModelScope.launch {
            mutableStates.emit(State.ElementSelectionChanged(elementId, true))

            val response = Dorderio.repository.sendAiRequest(prompt(actionType, text))
            val newText = response.getResponseText()

            // An empty or null reply counts as a failure even when the request succeeded, so an
            // element never gets blank text.
            if (response.isSucceeded() && !newText.isNullOrEmpty())
                mutableStates.emit(State.ElementTextUpdated(newText, elementId))
            else
                mutableStates.emit(State.RequestFailed(response.getStatusCode(), actionType))

            // Emitted after both branches, so the element is released whether or not the rewrite
            // worked.
            mutableStates.emit(State.ElementSelectionChanged(elementId, false))
        }
    }

    /**
     * Any action not listed falls back to a general improve prompt; in every case the text follows
     * the instruction after a newline.
     */
    private fun prompt(actionType: ElementActionType, text: String) = when (actionType) {
        ElementActionType.Rewrite -> "Rewrite the following message without translating it to English and without wrapping it in new text\n$text"
        ElementActionType.FixSpelling -> "Fix all spelling mistakes in the following text, if there are any, without wrapping it in new text\n$text"
        ElementActionType.FixGrammar -> "Fix all grammar mistakes in the following text, if there are any, without wrapping it in new text\n$text"
        ElementActionType.MakeTextShorter -> "For the following message, make it shorter\n$text"
        ElementActionType.MakeTextLonger -> "For the following message, make it longer\n$text"
        ElementActionType.MakeTextFormal -> "For the following message, make it formal\n$text"
        ElementActionType.MakeTextCatchy -> "For the following message, make it catchy\n$text"
        ElementActionType.MakeTextFun -> "For the following message, make it fun\n$text"
        else -> "Improve the following message without wrapping it in new text\n$text"
    }
}
