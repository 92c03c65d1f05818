package com.dorderio.app.ui.compose.editor

/**
 * The actions of the editor's top bar, in three groups: [startTypes] at the start, [centerTypes]
 * in the middle (undo and redo, whose slots stay in place while disabled) and [endTypes] at the
 * end.
 */
enum class EditorTopBarActionType {
    UNDO, REDO, ANIMATION, LAYERS, DONE, SAVE, SHARE, DOWNLOAD, PRINT, MORE;

    /** The main way out of the editor is drawn in the highlight colour. */
    fun isHighlighted(): Boolean = this == DONE || this == SHARE

    companion object {
        fun startTypes(): Set<EditorTopBarActionType> = setOf(ANIMATION, LAYERS)

        fun centerTypes(): Set<EditorTopBarActionType> = setOf(UNDO, REDO)

        fun endTypes(): Set<EditorTopBarActionType> = setOf(PRINT, DOWNLOAD, SAVE, SHARE, DONE, MORE)
    }
}
