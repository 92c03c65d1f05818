package com.dorderio.app.activity.main

import androidx.lifecycle.ViewModel
import com.dorderio.app.model.ElementActionType
import kotlinx.coroutines.flow.StateFlow as s_2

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
        data class UpdateText(val newText: String, val elementId: String) : ElementActionState()
        /**
         * status travels with the actionType so the view can tell which action failed.
         */
        data class Error(val status: Int, val actionType: ElementActionType) : ElementActionState()
    }


    // viewmodel functionalities
    abstract class ElementActionViewModel : ViewModel() {
        /**
         * Null means no element action state yet.
         */
        abstract val state: s_2<ElementActionState?>

        abstract fun performAction(text: String?, actionType: ElementActionType, elementId: String)

        /**
         * languageCode selects the target language for the element's text, identified by
         * elementId.
         */
        abstract fun updateText(text: String?, elementId: String, languageCode: String)

        abstract fun onItemClicked(clickedItemText: String?)
    }
}
