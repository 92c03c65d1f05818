package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Media
import com.dorderio.app.model.StickerElements
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.businesscards.R
import java.util.Stack
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

abstract class StickerViewEditorActivity(vararg topBarTypes: EditorTopBarActionType) : EditorActivity(*topBarTypes),
    StickerView.StickerViewListener, StickerElements.StickerTarget {
    companion object {
        /**
         * Both constants are regex groups spliced into the patterns below. In tag matching, a
         * short name like "fe" also matches the start of longer tag names.
         */
        const val svgTagNames = "(g|path|fe|circle|ellipse|line|pattern|polygon|polyline|rect|stop|text|textPath|tspan|feFlood|feDropShadow|feDiffuseLighting|feSpecularLighting)"
        const val svgStyleProperties = "(fill|color|stop-color|flood-color|lighting-color|stroke)"

        val fillColorAttributes = listOf("fill", "stop-color", "flood-color", "lighting-color")

        // SVG elements that set a colour through an attribute
        private val fillPattern: Pattern by lazy { "<$svgTagNames[^>]*? $svgStyleProperties=(?!'none|'url)[^>]+?>".toPattern() }
        // SVG elements that set a colour inside their style attribute
        private val strokePattern: Pattern by lazy { "<$svgTagNames[^>]*? style=' *?\\{?[^}']*?$svgStyleProperties:(?!none|url)[^}']+?\\}?'".toPattern() }
        // CSS rules that set a colour on SVG elements
        private val sizePattern: Pattern by lazy { "$svgTagNames *?\\{[^}]*?$svgStyleProperties:(?!none|url)[^}]+?\\}".toPattern() }
    }

    interface StickerAction {
        fun undo(activity: StickerViewEditorActivity)
        fun redo(activity: StickerViewEditorActivity)
    }

    var originalWidth: Int? = null

    private var editorElement: EditorElement? = null

    var downloadId: String? = null

    /**
     * A concurrent map, so it can be filled from several threads. It accepts no null keys or
     * values.
     */
    private val mediaCache: MutableMap<String, Media> = ConcurrentHashMap()

    override val elements: MutableList<EditorElement> = ArrayList()

    val undoStack = Stack<StickerAction>()
    val redoStack = Stack<StickerAction>()

    override var isLoading: Boolean = false

    override val isEditable: Boolean = true

    private var userRewardedSubscription: Boolean = false

    var stickerCount = 0

    private var scale = 1f

    /**
     * Resolved on first use, so that must come after the layout holding R.id.stickerView is set,
     * or the lookup fails here. NONE does no locking, so touch it from one thread only.
     */
    val stickerView: StickerView by lazy(LazyThreadSafetyMode.NONE) { findViewById<StickerView>(R.id.stickerView) }
}
