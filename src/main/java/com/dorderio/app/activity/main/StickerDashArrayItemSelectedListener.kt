/*
 * Spinner listener that rewrites a drawable sticker's SVG with the chosen stroke dash pattern. For
 * a selection past position 0, it hands the sticker's modifySvg two steps. One is
 * applyDashArrayToSvg, which saves the SVG on the activity's editor element and runs the
 * activity's style replacements with replaceStrokeDashArray on each block. The other is an apply
 * step that stores the SVG through updateStickerSvg. onDone runs after each such selection.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.AdapterView
import com.dorderio.app.model.EditorElement
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.DrawableSticker.StickerTag
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.StickerView

internal class StickerDashArrayItemSelectedListener(
  private val items: List<String>,
  private val sticker: Sticker,
  private val activity: StickerViewEditorActivity,
  private val onDone: () -> Unit,
  private val element: EditorElement
) : AdapterView.OnItemSelectedListener {
  override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    // Position 0 does nothing, not even onDone.
    if (position > 0) {
      // Position 1 gives null, which becomes the frame type "none"; for example, position 3 uses
      // items[3].
      val chosen = if (position == 1) null else items[position]
      val frameType = chosen ?: "none"
      (sticker as DrawableSticker).modifySvg(activity.stickerView, apply = { svg ->
        storeSvgOnSticker(activity, sticker, activity.stickerView, svg)
      }) { svg ->
        applyDashArrayToSvg(activity, sticker, element, frameType, svg)
      }

      onDone()
    }
  }

  override fun onNothingSelected(parent: AdapterView<*>?) {}

  companion object {
    private fun storeSvgOnSticker(
      activity: StickerViewEditorActivity,
      sticker: Sticker,
      tag: StickerView,
      svg: String
    ) {
      activity.updateStickerSvg(sticker, svg)
    }

    fun applyDashArrayToSvg(
      activity: StickerViewEditorActivity,
      sticker: Sticker,
      element: EditorElement,
      dashArray: String,
      svg: String
    ): String {
      // This saves the SVG as it stands before the dash change; nothing is saved when
      // editorElement is null.
      activity.editorElement?.svgString = svg

      return activity.applyStyleReplacements(svg, sticker as DrawableSticker, element) { tag, blockElement, block, blockStart,
                                                                                      blockEnd, blockEndReplacement,
                                                                                      attributePrefix, attributeSuffix,
                                                                                      valS, valE, anyValue ->
        replaceStrokeDashArray(
          dashArray, tag, blockElement, block, blockStart, blockEnd, blockEndReplacement,
          attributePrefix, attributeSuffix, valS, valE, anyValue
        )
      }
    }

    // Replaces any existing stroke-dasharray in the block and inserts the chosen one at the block's end
    fun replaceStrokeDashArray(
      dashArray: String,
      tag: StickerTag?,
      element: EditorElement?,
      block: String,
      blockStart: String,
      blockEnd: String,
      blockEndReplacement: String,
      attributePrefix: Char,
      attributeSuffix: Char,
      valS: String,
      valE: String,
      anyValue: String
    ): String {
      // A block whose tag has a null strokeOpacity is returned unchanged; untagged blocks and tags
      // with a stroke opacity get the dash array.
      return if (tag == null || tag.strokeOpacity != null)
        // The inner replace cuts each stroke-dasharray attribute, with its optional prefix and
        // value, down to valE; then every blockEnd match is replaced by the new attribute followed
        // by blockEndReplacement. blockEnd is read as a regex.
        Regex(blockEnd).replace(
          Regex("${attributePrefix}?stroke-dasharray$attributeSuffix$anyValue").replace(block, valE),
          "${attributePrefix}stroke-dasharray$attributeSuffix$valS$dashArray$valE$blockEndReplacement"
        )
      else
        block
    }
  }
}
