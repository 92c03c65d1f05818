/*
 * Turns AI editing actions on a text element into prompts, sends them through the repository and
 * reports progress as a stream of states. Each request launches a coroutine in viewModelScope that
 * emits Loading true, builds a prompt with the element's text appended after a newline, and
 * suspends on sendAiRequest. It then emits UpdateText with the reply or Error with the status
 * code, and finally Loading false. Every state carries the element id, so observers of events can
 * route results back to the element that asked.
 */
package com.dorderio.app.activity.main

import androidx.lifecycle.viewModelScope
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.network.Repository
import com.dorderio.app.network.sendAiRequest
import com.dorderio.core.util.languageName
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

@HiltViewModel
class EditorViewModel @Inject constructor(
    private val repository: Repository
) : ElementActionContract.ElementActionViewModel(){

    /**
     * With replay 0, a collector sees only states emitted after it subscribes; the extra buffer of
     * 5 lets tryEmit return without suspending, and when that buffer is full the newest state is
     * discarded rather than the oldest.
     */
    private var mutableEvents = MutableSharedFlow<ElementActionContract.ElementActionState>(
        replay = 0,
        extraBufferCapacity = 5,
        onBufferOverflow = BufferOverflow.DROP_LATEST
    )

    override val events: SharedFlow<ElementActionContract.ElementActionState> = mutableEvents

    override fun sendAiImproveRequest(
        text: String?,
        actionType: ElementActionType,
        elementId: String
    ) {
        viewModelScope.launch {
            mutableEvents.tryEmit(ElementActionContract.ElementActionState.Loading(elementId, true))

            // Rewrite, spelling and grammar get their own full instruction, while the remaining
            // action types share one "For the following message" template filled with a short
            // phrase.
            val prompt = when (actionType) {
                ElementActionType.Rewrite -> {
                    "Rewrite the following message without translating it to English and without wrapping it in new text " + "\n" + text
                }
                ElementActionType.FixSpelling -> {
                    "Fix all spelling mistakes in the following text, if there are any, without wrapping it in new text " + "\n" + text
                }
                ElementActionType.FixGrammar -> {
                    "Fix all grammar mistakes in the following text, if there are any, without wrapping it in new text " + "\n" + text
                }
                else -> {
                    "For the following message, ${when (actionType) {
                        ElementActionType.MakeTextShorter -> "make it shorter"
                        ElementActionType.MakeTextLonger -> "make it longer"
                        ElementActionType.MakeTextFormal -> "make it formal"
                        ElementActionType.MakeTextCatchy -> "make it catchy"
                        ElementActionType.MakeTextFun -> "make it fun"
                        else -> IllegalArgumentException("Not a valid AI improve action type")
                    }} " + "\n" + text
                }
            }

            val response = repository.sendAiRequest(prompt)

            val responseText = response.getResponseText()

            // A successful response is not enough on its own: a null or empty reply is also
            // reported as an Error carrying the response's status code.
            if (response.isSucceeded() && !responseText.isNullOrEmpty()) {
                mutableEvents.emit(ElementActionContract.ElementActionState.UpdateText(text = responseText, elementId = elementId))
            } else {
                mutableEvents.emit(ElementActionContract.ElementActionState.Error(code = response.getStatusCode(), actionType = actionType))
            }

            // Loading false is emitted on both the success and the error path, so the element's
            // loading state clears either way.
            mutableEvents.tryEmit(ElementActionContract.ElementActionState.Loading(elementId, false))
        }
    }

    override fun sendAiTranslateRequest(text: String?, elementId: String, languageCode: String) {
        viewModelScope.launch {
            mutableEvents.tryEmit(ElementActionContract.ElementActionState.Loading(elementId, true))

            // The language code is passed through languageName so the prompt names the target
            // language rather than its code.
            val prompt = "Translate the following text to ${languageCode.languageName} " + "\n" + text
            val response = repository.sendAiRequest(prompt)
            val responseText = response.getResponseText()

            if (response.isSucceeded() && !responseText.isNullOrEmpty()) {
                mutableEvents.emit(ElementActionContract.ElementActionState.UpdateText(text = responseText, elementId = elementId))
            } else {
                // No action type is passed into this method, so translation failures are always
                // tagged AiTranslate.
                mutableEvents.emit(ElementActionContract.ElementActionState.Error(code = response.getStatusCode(), actionType = ElementActionType.AiTranslate))
            }

            mutableEvents.tryEmit(ElementActionContract.ElementActionState.Loading(elementId, false))
        }
    }

    override fun onItemClicked(clickedItemText: String?) {

    }
}
