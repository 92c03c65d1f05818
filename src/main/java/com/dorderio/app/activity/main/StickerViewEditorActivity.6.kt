package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Media
import com.dorderio.app.model.StickerElements
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.launchAsync
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

abstract class StickerViewEditorActivity : EditorActivity(), StickerView.StickerViewListener,
  StickerElements.StickerTarget {

  companion object {
    /**
     * Group 1 is the digits after the last "s" before a dash, group 2 the rest of the name, group
     * 3 the extension; "fill-beneath_s40-star.png" gives 40 and "star".
     */
    val fillPattern by
    lazy { Pattern.compile("fill-beneath.*s(\\d+)-(.*)\\.(jpeg|jpg|png)") }

    val strokePattern by
    lazy { Pattern.compile("stroke-beneath.*s(\\d+)-(.*)\\.(jpeg|jpg|png)") }

    val sizePattern by
    lazy { Pattern.compile("fit-within.*s(\\d+)-(.*)\\.(jpeg|jpg|png)") }
  }

  var originalWidth: Int? = null

  private val mediaCache = ConcurrentHashMap<String, Media>()

  protected val elements = mutableListOf<EditorElement>()

  final override val isStickerEditingEnabled: Boolean = false

  fun editorElementOf(sticker: Sticker): EditorElement = sticker.toEditorElement()

  override fun onStickerEditStart() { }

  override fun onStickerEditEnd() { }

  final override fun onStickerSelected(sticker: Sticker) {
    selectElement(sticker.selectableEditorElement)
  }

  final override fun onStickerActionRecorded(position: Int, sticker: Sticker, isNewAction: Boolean, temporary: Boolean) {
    if (isNewAction)
      clearRedo()

    // An id still in mediaCache means this action marks a finished download, so it completes that
    // download and records no undo step.
    if (mediaCache.containsKey(sticker.id))
      completeStickerDownload(sticker.id)
    else if (!temporary)
      // Temporary actions are never recorded for undo.
      pushAction(StickerActionRecord(sticker.toEditorElement(), null, position, -1))

    // Drops any element still standing for this sticker so the list holds no stale entry.
    elements.removeAll { it.matchesStickerElement(sticker) }

    refreshSelection()
  }

  /**
   * A null element skips both the base handling and the sticker editing state.
   */
  final override fun onElementSelected(element: EditorElement?, delayTextEditor: Boolean) = element?.run {
    super.onElementSelected(element, delayTextEditor)

    stickerView?.currentSticker?.let { it.setEditingSticker() }
  }

  final override fun refreshSelection() {
    super.refreshSelection()

    clearCurrentSticker()
  }

  override fun clearCurrentSticker() {
    // Redraws only when a sticker was actually selected.
    if (stickerView.currentSticker != null) {
      stickerView.currentSticker = null
      stickerView.invalidate()
    }
  }

  override fun onStickerEditRequested(sticker: Sticker) {
    sticker.setEditingSticker()
  }

  fun addOrReplaceDrawableSticker(
    media: Media,
    type: DrawableSticker.Type,
    ignoreCache: Boolean,
    stickerToReplace: DrawableSticker?,
    recordReplace: Boolean,
    modify: suspend DrawableSticker.(WeakRefHolder<StickerViewEditorActivity>) -> Boolean
  ) {
    // The media stays cached under this key until the sticker's download completes
    var key = stickerToReplace?.id ?: (media.url ?: media.fileUrl ?: media.svgString ?: media.toString())

    mediaCache[key] = media

    if (stickerToReplace != null)
      stickerView.invalidate()

    showLoading()
    launchAsync(context = backgroundDispatcher, scope = lifecycleScope) {
      val drawableSticker = DrawableSticker(media, type, ignoreCache)

      // When modify returns false, the sticker is neither added nor swapped in.
      if (!drawableSticker.modify(this))
        return@launchAsync

      if (stickerToReplace != null)
        stickerView.replace(stickerToReplace, drawableSticker, recordReplace)
      else
        stickerView.addSticker(drawableSticker, key)
    }
  }

  final override fun onEditorRefresh() {
    refreshSelection()
  }
}
