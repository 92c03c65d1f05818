package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.Media
import com.dorderio.app.model.StickerElements
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.businesscards.R
import com.dorderio.core.base.delay
import com.dorderio.core.base.gson
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.createDispatcher
import com.dorderio.core.util.launchWithDispatcher
import com.dorderio.core.util.showCheckBoxDialog
import com.dorderio.core.util.startsWithHttp
import com.dorderio.core.util.withArgs
import com.dorderio.core.util.withId
import com.google.gson.reflect.TypeToken
import java.util.Stack
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import kotlinx.coroutines.flow.update

abstract class StickerViewEditorActivity : EditorActivity(), StickerView.StickerViewListener, StickerElements.StickerTarget {

    interface StickerAction {
        fun undo(activity: StickerViewEditorActivity)
        fun redo(activity: StickerViewEditorActivity)
    }

    var hasChanges = false
    var isLoading = false

    // Stickers whose content is still being downloaded, keyed by sticker id
    val stickerDownloads: MutableMap<String, Media> = ConcurrentHashMap()

    val undoStack = Stack<StickerAction>()
    val redoStack = Stack<StickerAction>()

    override fun elementActions(userSelectedElement: Boolean, editorElements: List<EditorElement>): List<ElementAction> {
        val ___ = super.elementActions(userSelectedElement, editorElements)
            .toMutableList()

        val s = mutableListOf(ElementActionType.Layers, ElementActionType.Group)

        // LayerOrderAll is removed only when the selection covers every sticker in the view.
        if (stickerView.stickerCount == editorElements.size)
            s += ElementActionType.LayerOrderAll

        // Background removal and unlocking are hidden while anything is loading, while a selected
        // element is still downloading, or while a selected element's media also appears in
        // stickerMedia.
        if (isLoading || editorElements.map { it.id }.intersect(stickerDownloads.keys).isNotEmpty() ||
            editorElements.mapNotNull { it.mediaId }.intersect(stickerMedia.mapNotNull { it.mediaId }.toSet()).isNotEmpty()
        ) {
            s += ElementActionType.RemoveBackground
            s += ElementActionType.Unlock
        }

        // Actions are only ever removed here, never added, so the result is always a subset of the
        // superclass list.
        ___.removeAll { it.type in s }

        return ___
    }

    fun addMediaFromUri(uri: String, extension: String?) {
        val m = Media(
            if (uri.startsWithHttp) Media.typeOnlineUrl
            else Media.typeAsset
        )

        // An empty extension becomes null, so later checks only need to handle null.
        m.confirmedExtension = if (extension.isNullOrEmpty()) null else extension
        m.fileUrl = if (m.type == Media.typeAsset) uri else null
        m.url = uri
        m.thumbUrl = if (m.type == Media.typeOnlineUrl) uri else null

        if (
            m.confirmedExtension == "svg" ||
            m.url?.endsWith(".svg", ignoreCase = true) == true
        ) {
            showSvgColorDialog(m)
        } else {
            addOrReplaceDrawableSticker(m, type = DrawableSticker.Type.ELEMENT)
        }
    }

    fun addSvgMedia(m: Media) {
        if (m.url?.startsWithHttp == true) {
            m.url = m.url!!.replaceAfterLast('.', "svg")

            if (m.thumbUrl == null)
                m.thumbUrl = m.url!!.replaceAfterLast('.', "png")
        } else {
            // For local sources the path is kept in fileUrl, and url and thumbUrl are cleared so
            // nothing is loaded over HTTP.
            if (m.fileUrl == null)
                m.fileUrl = m.url

            m.url = null
            m.thumbUrl = null
        }

        addOrReplaceDrawableSticker(m, type = DrawableSticker.Type.SVG)
    }

    fun addOrReplaceSvgStickerFromString(
        rawSvg: String,
        media: Media,
        type: DrawableSticker.Type,
        stickerToReplace: DrawableSticker?,
        downloadId: String?,
        modify: suspend (DrawableSticker, AsyncContext<StickerViewEditorActivity>) -> Boolean,
        recordReplace: Boolean
    ) {
        val dispatcher = createDispatcher()
        launchWithDispatcher(scope = lifecycleScope, dispatcher = dispatcher) {
            addOrReplaceSvgStickerFromStringAction(
                rawSvg,
                media,
                this@StickerViewEditorActivity,
                type,
                stickerToReplace,
                recordReplace,
                modify,
                downloadId
            )
        }
    }

    final override fun onStickerTapped(sticker: Sticker) {
        selectStickerOptions(sticker)
        onStickerSelected(sticker)
    }

    final override fun onStickerLongPressed(sticker: Sticker) {
        toggleSticker(sticker.selectableEditorElement, true)
    }

    override fun onUndo() {
        // This only runs when there are no pending changes. It pops from redoStack and calls undo,
        // and the button states are computed from the stacks after the pop.
        if (!hasChanges && redoStack.isNotEmpty()) {
            val action = redoStack.pop()

            topBarItems.update { items ->
                items.map { item ->
                    when (item.action) {
                        EditorTopBarActionType.UNDO -> item.copy(enabled = true)
                        EditorTopBarActionType.REDO -> item.copy(enabled = redoStack.isNotEmpty())
                        else -> item
                    }
                }
            }

            delay(300L)
            action.undo(this)
        }
    }

    override fun onRedo() {
        if (!hasChanges && undoStack.isNotEmpty()) {
            // The popped action is moved onto redoStack before it is redone, and the current
            // sticker is cleared first.
            val action = undoStack.pop()

            redoStack.push(action)

            topBarItems.update { items ->
                items.map { item ->
                    when (item.action) {
                        EditorTopBarActionType.UNDO -> item.copy(enabled = undoStack.isNotEmpty())
                        EditorTopBarActionType.REDO -> item.copy(enabled = true)
                        else -> item
                    }
                }
            }

            delay(300L)
            clearCurrentSticker()
            action.redo(this)
        }
    }

    private fun showSvgColorDialog(m: Media) {
        // Paid media always takes thumbUrl. Otherwise this is the first of url or thumbUrl that
        // does not end in ".svg", or null if both do.
        val nonVectorUrl =
            if (m.paid)
                m.thumbUrl
            else when {
                m.url?.endsWith(".svg", ignoreCase = true) == false -> m.url
                m.thumbUrl?.endsWith(".svg", ignoreCase = true) == false -> m.thumbUrl
                else -> null
            }

        // An existing thumbnail is never overwritten.
        if (m.thumbUrl == null)
            m.thumbUrl = nonVectorUrl

        var dontShowAgain = false

        showCheckBoxDialog(
            R.string.i_want_to_be_able_to_change_colors_etc,
            R.string.want_to_change_any_colors_q,
            R.string.if_not_tap_ok_to_add_the_sticker_as_an_image_etc,
            dontShowAgain,
            { _ ->
                okButton {
                    // A ticked checkbox adds the media as an SVG sticker. Otherwise it is added as
                    // an ELEMENT sticker.
                    if (dontShowAgain) addSvgMedia(m)
                    else addOrReplaceDrawableSticker(m, type = DrawableSticker.Type.ELEMENT)
                }
            },
            { dontShowAgain = it }
        )
    }

    override fun showProgress(andIndeterminate: Boolean) {
        // Progress is left unchanged while any sticker download or pending request remains.
        if (stickerDownloads.isEmpty() && pendingRequests.isEmpty())
            super.showProgress(andIndeterminate)
    }

    final override val width: Int
        get() = stickerView.width
    final override val height: Int
        get() = stickerView.height

    fun openMediaLicensePayment(buyTextId: Int): Boolean {
        val list = stickerMedia

        if (list.isNotEmpty()) {
            // This returns false with no screen opened when stickerMedia is empty.
            refreshSelection()

            val fragment = Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT.create()
            // The TypeToken keeps the List<Media> element type for Gson serialization.
            fragment.withArgs("argLicenseables" to gson.toJson(list, object : TypeToken<List<Media>>() {}.type))
            fragment.withId(buyTextId.toLong())
            addScreenFragment(fragment, true)
            BusEvent("cmdToggleNestedScrollingLock", flag = true).postDelayed(200L)

            return true
        } else {
            return false
        }
    }

    fun clearRedo() {
        if (redoStack.isNotEmpty()) {
            redoStack.clear()

            topBarItems.update { items ->
                items.map { item ->
                    when (item.action) {
                        EditorTopBarActionType.REDO -> item.copy(enabled = false)
                        else -> item
                    }
                }
            }
        }
    }

    fun completeStickerDownload(downloadId: String) {
        // The download is removed before the emptiness check, so finishing the last download hides
        // progress.
        stickerDownloads.remove(downloadId)

        launchWithDispatcher(scope = lifecycleScope) { completeStickerDownloadCoroutine() }

        if (stickerDownloads.isEmpty()) {
            showProgress()

            // isLoading is cleared only when no downloads remain and stickerMedia is also empty.
            if (isLoading && stickerMedia.isEmpty())
                isLoading = false
        }
    }

    override fun isStickerBusy(sticker: Sticker): Boolean =
        sticker.processing || stickerDownloads.containsKey(sticker.id)

    // Finds the first color attribute used in the block and pairs it with its matching opacity attribute
    fun findColorAttribute(block: String, blockStart: String, attrStart: Char, attrEnd: Char): Pair<String, String> {
        // colorProperties must be assigned before this runs. The first entry in its order that
        // matches wins, and "color" is the fallback. For example, "fill" gives ("fill",
        // "fill-opacity"), and any name not listed pairs with "opacity".
        val colorName: String = colorProperties.find { block.contains(attrStart + it + attrEnd) || block.contains(blockStart + it + attrEnd) }
            ?: "color"

        val color =
            when (colorName) {
                "flood-color" -> "flood-opacity"
                "fill" -> "fill-opacity"
                "stop-color" -> "stop-opacity"
                else -> "opacity"
            }

        return colorName to color
    }

    companion object {
        /**
         * This is lateinit, so reading it before assignment throws
         * UninitializedPropertyAccessException.
         */
        lateinit var colorProperties: List<String>

        /**
         * This matches attribute names or a hex color of 3 to 8 digits, such as "#fff" or
         * "#ff000080".
         */
        val fillPattern by lazy { Pattern.compile("fill|color|style|#[0-9A-Fa-f]{3,8}") }

        val stopColorPattern by lazy { Pattern.compile("stop-color|color") }

        val sizePattern by lazy { Pattern.compile("height|width") }
    }
}
