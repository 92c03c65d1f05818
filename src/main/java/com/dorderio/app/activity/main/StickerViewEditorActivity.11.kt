package com.dorderio.app.activity.main

import android.content.ComponentCallbacks2
import com.dorderio.businesscards.R
import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Media
import com.dorderio.app.model.StickerElements
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.app.widget.stickerView.TextSticker
import com.dorderio.core.base.resetAnimatingAfter
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.info
import com.dorderio.core.util.warn
import java.util.Stack
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

import org.json.JSONObject

abstract class StickerViewEditorActivity : EditorActivity(), StickerView.StickerViewListener,
    StickerElements.StickerTarget {

    companion object {

        /* <element */
        private val firstPattern: Pattern by lazy { Pattern.compile("""<[a-zA-Z0-9]*?\ */? *>""") }

        /* style='font-size: 178px' */
        private val secondPattern: Pattern by lazy { Pattern.compile("""[a-z-]*: */([0-9.,]*+(?=px)|(?<=_)[0-9]+)(?=[^;]*+(;|')+)""") }

        /* json: {"fonts": "Arial"} */
        private val thirdPattern: Pattern by lazy { Pattern.compile("""\{[a-zA-z]*?;?\}""") }
    }

    interface StickerAction {
        fun undo(activity: StickerViewEditorActivity)
        fun redo(activity: StickerViewEditorActivity)
    }

    var originalWidth: Int? = null

    private var editorElement: EditorElement? = null

    var pinchScale = 1f

    private val elements = mutableListOf<EditorElement>()

    private val undoStack = Stack<StickerAction>()
    val redoStack = Stack<StickerAction>()

    val stickerView: StickerView by lazy { findViewById<StickerView>(R.id.stickerView) }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        // Number of undo entries to keep, 0 clears both stacks
        val keepCount = when (level) {
            // Each level maps to the number of undo entries to keep. Levels not listed leave both
            // stacks untouched.
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> 50
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> 20
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> 0
            ComponentCallbacks2.TRIM_MEMORY_MODERATE -> 20
            ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> 0
            else -> return
        }

        if (keepCount > 0) {
            while (undoStack.size > keepCount) {
                info("Low memory, undo stack trimmed to $keepCount entries")
                // Drops the oldest entry from the bottom of the stack, so the most recent undo
                // steps survive the trim.
                undoStack.remove(undoStack.firstElement())
            }
        } else {
            // Redo is cleared along with undo here, because the lower levels only trim undo and
            // keep redo.
            warn("Critically low memory, clearing redo and undo stacks")
            undoStack.clear()
            redoStack.clear()

            // Disable both undo and redo on the UI
            toolbarActions.update { actions ->
                actions.map { action ->
                    when (action.type) {
                        EditorTopBarActionType.UNDO, EditorTopBarActionType.REDO -> action.copy(enabled = false)
                        else -> action
                    }
                }
            }
        }
    }

    open val pathPrefix: String
        get() = if (isTab) "/tab/" else "/mobile/"

    open fun onStickerViewReset() { }

    fun updateStickerSvg(sticker: Sticker, changedSvg: String?) {
        val index = stickerView.indexOf(sticker)

        // Any new edit invalidates redo history.
        clearRedo()
        // Records an action only when a snapshot exists from setEditingSticker. After that, the
        // new state becomes the baseline for the next change.
        editorElement?.let { before ->
            val after = sticker.toDeepClonedEditorElement()
            after.svgString = changedSvg
            pushAction(StickerActionRecord(before, after, index, index))
            editorElement = after
        }
    }

    private val Sticker.selectableEditorElement: EditorElement
        get() = StickerElements.stickerToElementCached(this, this@StickerViewEditorActivity, elements)

    override fun reportLiveBug(reason: String?, error: String?, joData: JSONObject?) {
        contactSupport(Support.LIVE_BUG, true) { data ->
            data.put("reason", reason)
            data.put("error", error)
            joData?.let { data.put("data", it) }
        }
    }

    private fun stickerMedia(): List<Media> = stickerView.stickers.asSequence()
        .map { it.selectableEditorElement }
        .mapNotNull { it.media }
        .filter { it.url != null }
        .toList()

    fun pushAction(action: StickerAction) {
        undoStack.push(action)
        toolbarActions.update { actions ->
            actions.map { topBarAction ->
                if (topBarAction.type == EditorTopBarActionType.UNDO)
                    topBarAction.copy(enabled = true)
                else topBarAction
            }
        }
        resetAnimatingAfter(300L)
    }

    fun Sticker.setEditingSticker() {
        // A deep clone keeps this "before" snapshot unaffected by later changes to the sticker.
        editorElement = toDeepClonedEditorElement()
    }

    private suspend fun <T : StickerViewEditorActivity> WeakRefHolder<T>.reloadStickers(
        id: String,
        drawAll: Boolean,
        onStickersLoaded: (T) -> Unit,
        onStickerViewInvalidated: (T) -> Unit
    ) {
        val loadedElements = StickerElements.loadElements(id, ref.get())
        val stickers = ArrayList<Sticker>()
        // Replaces the cached elements with the freshly loaded ones. This is skipped if the
        // activity is already gone.
        ref.get()?.elements?.clear()
        ref.get()?.elements?.addAll(loadedElements)

        // With no elements no creation callback fires, so loading is finished directly here.
        if (loadedElements.isEmpty()) {
            finishReloadingStickers(stickers, onStickersLoaded, onStickerViewInvalidated)
            return
        }

        for (element in loadedElements) {
            // Elements are skipped once the activity has been released.
            val activity = ref.get() ?: continue
            StickerElements.createSticker(activity, element) { sticker ->
                stickers.add(sticker)
                // With drawAll, the finish step runs after every created sticker, not only after
                // the last one.
                if (drawAll) finishReloadingStickers(stickers, onStickersLoaded, onStickerViewInvalidated)
            }
        }
    }

    /**
     * Returns null only when element is null. Elements are only updated while the current sticker
     * is a TextSticker.
     */
    final override fun updateElement(element: EditorElement?, silentUpdate: Boolean): Unit? = element?.let {
        val currentSticker = stickerView.currentSticker
        if (currentSticker is TextSticker) {
            val fragment = currentMainScreen
            if (fragment?.pagingState == Screen.PULL_OUT_TEXT_EDITOR) onMainScreenChanged(fragment)

            currentSticker.setEditingSticker()

            // Scale the font size by the ratio of the sticker's text size to the canvas scale
            val fontSizeOriginal = element.textSettings!!.fontSize
            val textSettings = element.textSettings!!
            // The font size is temporarily converted to on-screen units for the super call. For
            // example, textSize 40 with canvasScale 0.5 and fontSize 1 gives 80.
            textSettings.fontSize = currentSticker.textSize() / canvasScale * textSettings.fontSize

            super.updateElement(element, silentUpdate)

            // Restores the original value so the element keeps its unscaled font size after the
            // update.
            element.textSettings!!.fontSize = fontSizeOriginal
        }
    }

    /**
     * Scale relative to a 1080-pixel reference height. For example, a view 540 high at pinchScale
     * 1 gives 0.5.
     */
    val canvasScale: Float
        get() = pinchScale * stickerView.height / 1080f

    fun String.applyStyleReplacements(
        sticker: DrawableSticker,
        element: EditorElement,
        replace: (DrawableSticker.StickerTag, EditorElement, String, String, String, String, Char?, Char?, String, String, String) -> String
    ): String {
        // Every pass matches against the unmodified input while edits go to sb. The two position
        // refs are shared across the json, style and SVG passes, in that order.
        val sb = StringBuilder(this)
        val keepStackPosition = Ref.IntRef()
        val nextStackPosition = Ref.IntRef()

        // json
        thirdPattern.matcher(this).applyMatchesOf(
            replace, sticker, keepStackPosition, element, sb, nextStackPosition,
            "{", ";?(\\})", ';', ':', null, ';', "$1", "}"
        )

        // Styles
        secondPattern.matcher(this).applyMatchesOf(
            replace, sticker, keepStackPosition, element, sb, nextStackPosition,
            "style='", ";?(')", ';', ':', null, ';', "$1", "'"
        )

        // SVG
        firstPattern.matcher(this).applyMatchesOf(
            replace, sticker, keepStackPosition, element, sb, nextStackPosition,
            "<", " */? *>", ' ', '=', '\''
        )

        return sb.toString()
    }
}
