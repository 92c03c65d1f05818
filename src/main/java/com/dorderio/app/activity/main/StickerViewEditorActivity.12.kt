package com.dorderio.app.activity.main

import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.StickerElements
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.app.widget.stickerView.TextSticker
import com.dorderio.core.fragment.ScreenFragment
import java.util.regex.Pattern

abstract class StickerViewEditorActivity : EditorActivity(), StickerView.StickerViewListener,
    StickerElements.StickerTarget {

    // region Class
    companion object {
        /**
         * Group 1 captures "#" plus six characters; a single optional whitespace is allowed on
         * each side of the colon.
         */
        private val fillPattern: Pattern by lazy { Pattern.compile("fill[\\s]?:[\\s]?(#[\\da-zA-Z]{6})") }
        private val strokePattern: Pattern by lazy { Pattern.compile("stroke[\\s]?:[\\s]?(#[\\da-zA-Z]{6})") }
        private val sizePattern: Pattern by lazy { Pattern.compile("font\\-size[\\s]?:[\\s]?(\\d+)") }
    }
    // endregion


    // region Element handling
    protected var editorElement: EditorElement? = null

    override val elements = mutableListOf<EditorElement>()

    fun Sticker.toEditorElement() = StickerElements.stickerToNewElement(this, this@StickerViewEditorActivity)

    /**
     * Same as toEditorElement, but asks for a deep clone.
     */
    fun Sticker.toDeepClonedEditorElement() =
        StickerElements.stickerToNewElement(this, this@StickerViewEditorActivity, true)
    // endregion


    // region View handling
    protected abstract val layoutResId: Int

    protected abstract val stickerView: StickerView

    // region StickerViewListener
    override fun onCurrentStickerChanged(sticker: Sticker?) {
    }

    /**
     * A new action clears the redo stack first. Temporary changes are never pushed to undo
     * history, but the sticker is still reselected.
     */
    final override fun onStickerChanged(position: Int, sticker: Sticker, isNewAction: Boolean, temporary: Boolean) {
        if (isNewAction)
            clearRedo()

        if (!temporary)
            pushAction(StickerActionRecord(null, sticker.toEditorElement(), -1, position))

        onStickerSelected(sticker)
    }

    final override fun onStickerSelected(sticker: Sticker) {
        super.onStickerSelected(sticker)

        register(sticker) {
            updateStickerEnabled(it, isUndoRedoAction = true)
            invalidate()
        }
    }

    override fun onStickerDoubleTapped(sticker: Sticker) {
    }

    override fun onTextChanged(text: String, elementId: String) {
        (stickerView.stickers.find { it.id() == elementId } as? TextSticker)?.let {
            // Keep editorElement as it was before the edit, so the calls below cannot replace it;
            // it is restored after the text update.
            val oldElementValue = editorElement
            stickerView.currentSticker?.let { current -> current.setEditingSticker() }

            it.text = text
            it.updateLayout()
            updateStickerFieldsIfNeeded(it)

            editorElement = oldElementValue
            stickerView.invalidate()
        }
        // The element list is updated even when no matching TextSticker is found.
        elements.find { it.id == elementId }?.let {
            it.text = text
        }
    }

    override fun onDeletingSticker() {
    }

    override fun onMainScreenChanged(currentMainScreen: ScreenFragment?) {
        if (pendingEdit != null) {
            // The sticker's fields are only updated for a text sticker while the pull-out text
            // editor is showing and its text differs from editorElement.
            stickerView.currentSticker?.takeIf { currentSticker ->
                currentSticker is TextSticker
                        && currentMainScreen?.pagingState == Screen.PULL_OUT_TEXT_EDITOR
                        && currentSticker.text != editorElement?.text
            }?.let { currentSticker ->
                updateStickerFieldsIfNeeded(currentSticker)
            }

            // The pending edit is dropped on any main screen change, whether or not the fields
            // were updated.
            pendingEdit = null
            pendingEditText = ""
        }
    }
    // endregion
    // endregion


    // region Undo / Redo
    sealed interface StickerAction {
        fun undo(activity: StickerViewEditorActivity)
        fun redo(activity: StickerViewEditorActivity)
    }
    // endregion
}
