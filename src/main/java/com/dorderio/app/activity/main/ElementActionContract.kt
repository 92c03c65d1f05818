package com.dorderio.app.activity.main

import androidx.lifecycle.ViewModel
import com.dorderio.app.model.ElementActionType
import kotlinx.coroutines.flow.SharedFlow

/**
 * Contract for element actions
 */
interface ElementActionContract {


    // state class
    sealed class ElementActionState {
        /**
         * isLoading is a var, so this state can change after emission without a new object being
         * published.
         */
        data class Loading(val elementId: String, var isLoading: Boolean) : ElementActionState()
        data class UpdateText(val text: String, val elementId: String) : ElementActionState()
        /**
         * status travels with the actionType so the view can tell which action failed.
         */
        data class Error(val code: Int, val actionType: ElementActionType) : ElementActionState()
    }


    // viewmodel functionalities
    abstract class ElementActionViewModel : ViewModel() {
        /**
         * The states of element actions as they happen; late collectors miss earlier ones.
         */
        abstract val events: SharedFlow<ElementActionState>

        abstract fun sendAiImproveRequest(text: String?, actionType: ElementActionType, elementId: String)

        /**
         * languageCode selects the target language for the element's text, identified by
         * elementId.
         */
        abstract fun sendAiTranslateRequest(text: String?, elementId: String, languageCode: String)

        abstract fun onItemClicked(clickedItemText: String?)
    }
}
