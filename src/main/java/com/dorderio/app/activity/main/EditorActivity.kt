package com.dorderio.app.activity.main

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.lifecycleScope
import app.editor.state.EditorBottomBarState
import app.editor.state.EditorTopBarState
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.ui.compose.editor.EditorBottomBarAction
import com.dorderio.app.ui.compose.editor.EditorTopBarActionItem
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType
import com.dorderio.app.ui.compose.editor.buildTopBarActions
import com.dorderio.app.utilities.Analytics
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Base of the editors: holds the top bar (undo, redo, layers, save, share, ...) and the bottom bar
 * (elements, images, text, ...) as Compose views, the element actions of the current selection and
 * the AI write and translation state. What each bar action does is up to the editor.
 */
abstract class EditorActivity(vararg val topBarActionTypes: EditorTopBarActionType) : ToolbarActivity() {

    /** Dash styles for strokes; position 0 is "no change" and position 1 clears the dash array. */
    class DashArrayAdapter(context: Context, items: List<String>) :
        ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, items) {
        companion object {
            val dashArrays = listOf("-", "none", "4 4", "8 4", "2 2", "12 6 2 6")
        }
    }

    /** Sends the texts of elements to be translated to the editor view model. */
    inner class TranslationHandler {
        fun translate(text: String?, elementId: String, languageCode: String) =
            editorViewModel?.sendAiTranslateRequest(text, elementId, languageCode)
    }

    /** The actions of the top bar, in bar order; undo and redo start disabled. */
    val topBarActions = MutableStateFlow<List<EditorTopBarActionItem>>(emptyList())

    /** The panel picked in the bottom bar, null when none is open. */
    val bottomBarState = MutableStateFlow<EditorBottomBarAction?>(null)

    val topBarBounds: MutableMap<EditorTopBarActionType, Rect> = mutableMapOf()
    val bottomBarBounds: MutableMap<EditorBottomBarAction, Rect> = mutableMapOf()

    private val topBarUiState = mutableStateOf(EditorTopBarState())
    // Every panel of the bottom bar is offered (the state leaves each action's default to its holder).
    private val bottomBarUiState = mutableStateOf(EditorBottomBarState(actionPermissions = EditorBottomBarAction.entries.associateWith { true }))

    /** Compose view of the top bar in the layout; 0 when the editor shows none. */
    open val topBarViewId: Int
        get() = R.id.editorTopBar

    open val bottomBarViewId: Int
        get() = R.id.editorBottomBar

    /** The actions offered for the current selection. */
    val elementActions: MutableList<ElementAction> = mutableListOf()

    val items: List<ElementAction>
        get() = elementActions

    /** Ids of the elements selected, or busy with an AI request. */
    val selectedElementIds: MutableSet<String> = linkedSetOf()

    /** The elements of the current page. */
    open val editorElements: List<EditorElement>
        get() = emptyList()

    /** Text of the last AI write result. */
    var aiText: String? = null

    /** Language the texts of the design are translated into, null when not translating. */
    var translationLanguage: String? = null
        private set

    open val editorViewModel: EditorViewModel?
        get() = null

    val translationHandler = TranslationHandler()

    /** Elements whose text can be translated. */
    val translatableElements: List<EditorElement>
        get() = editorElements.filter { !it.text.isNullOrBlank() }

    override fun onCreate(savedInstanceState: Bundle?) {
        topBarActions.value = buildTopBarActions(resources, arrayOf(*topBarActionTypes))

        super.onCreate(savedInstanceState)

        val portrait = resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE

        topBarViewId.takeIf { it != 0 }?.let { findViewById<ComposeView>(it) }?.let { view ->
            val content = EditorTopBarsContent(topBarUiState, view, this)
            view.setContent { content.TopBars() }
        }
        bottomBarViewId.takeIf { it != 0 }?.let { findViewById<ComposeView>(it) }?.let { view ->
            val content = EditorBottomBarsContent(bottomBarUiState, this, view)
            view.setContent { content.BottomBars() }
        }

        lifecycleScope.launch {
            topBarActions.collect { actions ->
                topBarUiState.value = topBarUiState.value.copy(actions = actions, isPortraitOrientation = portrait)
            }
        }
        lifecycleScope.launch {
            bottomBarState.collect { selected ->
                bottomBarUiState.value = bottomBarUiState.value.copy(selected = selected, orientationPortrait = portrait)
            }
        }
    }

    /** Enables or disables one action of the top bar. */
    fun setTopBarActionEnabled(type: EditorTopBarActionType, enabled: Boolean) {
        topBarActions.update { actions -> actions.map { if (it.type == type) it.copy(enabled = enabled) else it } }
    }

    /** Shows or hides the bottom bar, and sets the page count it shows. */
    fun updateBottomBar(visible: Boolean, pagesAmount: Int) {
        bottomBarUiState.value = bottomBarUiState.value.copy(isVisible = visible, pagesAmount = pagesAmount)
    }

    // region Bar actions
    abstract fun undo()
    abstract fun redo()
    abstract fun openAnimation()
    abstract fun openLayers()
    abstract fun openMore()
    abstract fun print()
    abstract fun saveOrDownload()
    abstract fun shareOrDone()

    abstract fun openElements()
    abstract fun openImages()
    abstract fun openText()
    abstract fun openQr()
    abstract fun openVideos()
    abstract fun openAudio()
    abstract fun openPages()

    fun trackTopBarAction(name: String) = Analytics.logSimpleEvent("Editor Top Bar $name")

    fun trackBottomBarAction(name: String) = Analytics.logSimpleEvent("Editor Bottom Bar $name")
    // endregion

    // region Element actions
    /**
     * The actions all given elements have in common, in the order of the first element. Without
     * elements there are no actions.
     */
    open fun elementActions(userSelectedElement: Boolean = true, editorElements: List<EditorElement> = selectedElements()): List<ElementAction> {
        val first = editorElements.firstOrNull() ?: return emptyList()
        val common = editorElements.drop(1).fold(first.applicableActions.map { it.type }.toSet()) { types, element ->
            types intersect element.applicableActions.map { it.type }.toSet()
        }
        return first.applicableActions.filter { it.type in common }
    }

    fun selectedElements(): List<EditorElement> = editorElements.filter { it.id in selectedElementIds }

    /** Shows [items] as the actions of the current selection. */
    open fun setItems(items: List<ElementAction>) {
        elementActions.clear()
        elementActions.addAll(items)
        onItemsChanged()
    }

    /** Called after the shown element actions changed: the editor's list of them shows them, a tap runs one. */
    open fun onItemsChanged() {
        val list = findViewById<ViewGroup>(R.id.llElementActions) ?: return
        list.removeAllViews()
        for (item in elementActions)
            list.addView((layoutInflater.inflate(R.layout.item_element_action, list, false) as TextView).apply {
                text = item.title
                setCompoundDrawablesRelativeWithIntrinsicBounds(0, item.iconRes, 0, 0)
                setOnClickListener { handleElementAction(item) }
            })
    }

    /** Runs the element action [item] tapped in the list; one with children (AI write, text style, ...) shows them. */
    open fun handleElementAction(item: ElementAction) {
        Analytics.logAction(item)
        if (item.children.isNotEmpty())
            setItems(item.children)
    }

    fun isActionEnabled(type: ElementActionType): Boolean = elementActions.any { it.type == type }

    /** Rebuilds the actions for the current selection. */
    open fun updateSelectionState() = setItems(elementActions(true, selectedElements()))

    /** Clears the actions when nothing is selected any more. */
    open fun clearSelectionState() {
        if (selectedElementIds.isEmpty())
            setItems(emptyList())
        else
            updateSelectionState()
    }

    /** [element] was picked on the canvas; null when the pick found no element. */
    open fun onElementSelected(element: EditorElement?, delayTextEditor: Boolean): Unit? = element?.let {
        selectedElementIds.clear()
        selectedElementIds.add(it.id)
        updateSelectionState()
    }

    /** Shows the actions of the selection as it stands now. */
    open fun refreshSelection() = clearSelectionState()

    /** [element] changed: its actions are built again while it is selected. */
    open fun updateElement(element: EditorElement?, silentUpdate: Boolean): Unit? = element?.let {
        if (it.id in selectedElementIds) updateSelectionState()
    }

    /** Handles the back press inside the editor; true when it was used up. */
    open fun consumeBackPress(): Boolean = false

    /** An AI request replaced the text of the element with [elementId]. */
    open fun onElementTextUpdated(newText: String, elementId: String) {
        aiText = newText
        editorElements.find { it.id == elementId }?.text = newText
    }

    fun setTranslationLanguage(language: String?) {
        translationLanguage = language
    }
    // endregion
}
