package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.StickerElements
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.core.util.launchWithWeakRef
import java.util.regex.Pattern

abstract class StickerViewEditorActivity : EditorActivity(), StickerView.StickerViewListener, StickerElements.StickerTarget {

  companion object {
    /**
     * Compiled on first use. Capture group 1 holds the colour. "#FF0000;" yields "#FF0000", but
     * "#ff0000;" yields "ff0000", because only the uppercase branch keeps the hash.
     */
    private val fillPattern = lazy { tryRegex("#?(#[\\dA-F]{6,8}|[\\da-f]{6,8});") }

    val firstPattern: Pattern
      get() = fillPattern.value

    /**
     * Matches a quoted "stroke":"…" pair, with the same capture rules as the fill pattern.
     */
    private val strokePattern = lazy { tryRegex(""""stroke":"#?(#[\dA-F]{6,8}|[\da-f]{6,8})"""") }

    val secondPattern: Pattern
      get() = strokePattern.value

    /**
     * Matches declarations such as "font-size: 12.5px;". There is no capture group.
     */
    private val sizePattern = lazy { tryRegex("""font-size:\s*[\d.]+px;""") }

    val thirdPattern: Pattern
      get() = sizePattern.value
  }

  interface StickerAction {
    fun undo(activity: StickerViewEditorActivity)
    fun redo(activity: StickerViewEditorActivity)
  }

  class StickerActionRecord(
    var old: EditorElement?,
    var newElement: EditorElement?,
    val oldPosition: Int,
    val newPosition: Int
  ) : StickerAction {
    /**
     * A record must describe an addition, a removal or a change, so at least one side has to be
     * present.
     */
    init {
      if (old == null && newElement == null)
        throw IllegalArgumentException("old and new must not both be null")
    }

    override fun undo(activity: StickerViewEditorActivity) {
      val nidOld = old?.id
      val nidNew = newElement?.id
      // Undo looks for the sticker of the new element. Redo looks for the sticker of the old one.
      val iSticker = nidNew?.let { nidNew -> activity.stickerView.stickers.firstOrNull { it.id == nidNew } }

      when {
        nidOld == null && nidNew == null -> throw IllegalStateException()

        nidOld != null && nidNew == null -> { // Bring back the old element as a sticker
          activity.launchWithWeakRef(scope = activity.lifecycleScope) { wr ->
            wr.ref.get()?.setModified(true)

            // The activity is read again through the weak reference, so the coroutine does not
            // keep it alive. Nothing runs after the activity is gone.
            val activity = wr.ref.get() ?: return@launchWithWeakRef

            StickerElements.convertToStickerFromContext(activity, old!!) { handlerStep ->
              old = newElement
              newElement = handlerStep!!

              activity.stickerView.apply {
                // This skips the add when a sticker with this id already exists, so repeating the
                // undo cannot duplicate it.
                if (!stickers.any { it.id == handlerStep.id }) {
                  val sticker = EditorElementText(handlerStep)
                  sticker.load(activity.stickerView, null, activity.editorReflow())

                  stickers.add(sticker)
                }

                invalidate()
              }
            }
          }
        }

        nidNew != null && nidOld == null -> { // Remove the sticker of the new element
          // fromUndo is passed only here, and removals from redo omit it.
          activity.stickerView.removeSticker(iSticker, addToHistory = false, fromUndo = true)
        }

        // This applies only to a pure reorder, where the same id is on both sides. Any other
        // change with matching ids falls through to the replace branch.
        nidOld == nidNew && oldPosition != newPosition -> { // Move the sticker back to its old position
          activity.stickerView.run { reorderSticker(indexOfSticker(iSticker), oldPosition, false, true) }
        }

        else -> { // Replace the new sticker with the old element
          activity.launchWithWeakRef(scope = activity.lifecycleScope) { wr ->
            wr.ref.get()?.setModified(true)

            val activity = wr.ref.get() ?: return@launchWithWeakRef

            StickerElements.convertToStickerFromContext(activity, old!!) { handlerStep ->
              old = newElement
              newElement = handlerStep!!

              activity.stickerView.apply {
                stickers.removeAll { it == iSticker }

                // Inserting at the element's zIndex brings back its original stacking order. Redo
                // appends at the top instead.
                stickers.add(handlerStep.zIndex, EditorElementText(handlerStep).apply {
                  load(activity.stickerView, null, activity.editorReflow())
                })

                invalidate()
              }
            }
          }
        }
      }
    }

    override fun redo(activity: StickerViewEditorActivity) {
      val nidOld = old?.id
      val nidNew = newElement?.id
      val iSticker = nidOld?.let { idOld -> activity.stickerView.stickers.firstOrNull { it.id == idOld } }

      when {
        nidOld == null && nidNew == null -> throw IllegalStateException()

        nidOld != null && nidNew == null -> { // Remove the sticker of the old element
          activity.stickerView.removeSticker(iSticker, addToHistory = false)
        }

        nidOld == null -> { // Bring back the new element as a sticker
          activity.launchWithWeakRef(scope = activity.lifecycleScope) { wr ->
            wr.ref.get()?.setModified(true)

            val activity = wr.ref.get() ?: return@launchWithWeakRef

            StickerElements.convertToStickerFromContext(activity, newElement!!) { handlerStep ->
              old = newElement
              newElement = handlerStep!!

              activity.stickerView.apply {
                stickers.add(EditorElementText(handlerStep).apply {
                  load(activity.stickerView, null, activity.editorReflow())
                })

                invalidate()
              }
            }
          }
        }

        nidOld == nidNew && oldPosition != newPosition -> { // Move the sticker to its new position
          activity.stickerView.run { moveSticker(indexOfSticker(iSticker), newPosition, false) }
        }

        else -> { // Replace the old sticker with the new element
          activity.launchWithWeakRef(scope = activity.lifecycleScope) { wr ->
            wr.ref.get()?.setModified(true)

            val activity = wr.ref.get() ?: return@launchWithWeakRef

            StickerElements.convertToStickerFromContext(activity, newElement!!) { handlerStep ->
              old = newElement
              newElement = handlerStep!!

              activity.stickerView.apply {
                stickers.removeAll { it == iSticker }

                stickers.add(EditorElementText(handlerStep).apply {
                  load(activity.stickerView, null, activity.editorReflow())
                })

                invalidate()
              }
            }
          }
        }
      }
    }
  }

}
