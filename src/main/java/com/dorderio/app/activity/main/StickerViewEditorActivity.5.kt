package com.dorderio.app.activity.main

import android.graphics.Rect
import android.view.View
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.StickerElements
import com.dorderio.app.model.TextSettings
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.canRemoveBackground
import com.dorderio.app.utilities.isBackgroundRemovalUnlocked
import com.dorderio.app.utilities.isCompanyLinked
import com.dorderio.app.utilities.isItalicStyle
import com.dorderio.app.utilities.isUpright
import com.dorderio.app.utilities.showMessage
import com.dorderio.app.utilities.showSnackbarWithAction
import com.dorderio.app.utilities.stretchOf
import com.dorderio.app.utilities.uploadFileToS3OrDefault
import com.dorderio.app.utilities.weightOf
import com.dorderio.app.utilities.editor.bindFloatPicker
import com.dorderio.app.utilities.test.editor
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.app.widget.stickerView.TextSticker
import com.dorderio.businesscards.R
import com.dorderio.core.base.getIntegerRes
import com.dorderio.core.base.resolveColor
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchSuspend
import com.dorderio.core.util.showToastRes
import java.io.File
import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
abstract class StickerViewEditorActivity : EditorActivity(), StickerView.StickerViewListener, StickerElements.StickerTarget {

  interface Callback {
    fun onAttach(activity: StickerViewEditorActivity)

    fun onDetach(activity: StickerViewEditorActivity)
  }

  /**
   * Requires a non-empty elements list, because first() throws on an empty one. Returns false only
   * when a picker can't be inflated, a drawable has no constant state to copy, or the
   * background-removal paywall is shown. Otherwise it returns true, even when the action didn't
   * apply to the selected sticker type.
   */
  fun handleElementAction(isGlobal: Boolean, item: ElementAction, silentUpdate: Boolean, elements: List<EditorElement>, reloadCell: () -> Unit): Boolean {
    val element = elements.first()
    // Any sticker that is neither TextSticker nor DrawableSticker is treated as no selection.
    val selectedSticker: Sticker? = when (getStickerView().currentSticker) {
      is TextSticker -> getStickerView().currentSticker as TextSticker
      is DrawableSticker -> getStickerView().currentSticker as DrawableSticker
      else -> null
    }
    // Per-element actions re-select the sticker first. Global actions leave the selection as it
    // is.
    if (!isGlobal && selectedSticker != null)
      selectedSticker.select()

    when (item.type) {
      ElementActionType.Delete -> {
        getStickerView().removeCurrentSticker()
      }
      ElementActionType.Duplicate -> {
        if (selectedSticker is TextSticker) {
          val dest = TextSticker(
            selectedSticker.settings.clone(),
            selectedSticker.text,
            selectedSticker.textColor,
            selectedSticker.boundsWidth,
            selectedSticker.boundsHeight
          ).apply { alpha = selectedSticker.alphaValue }
          val usedFont = dest.settings.usedFont
          // The typeface loads asynchronously. The copy is only applied once the callback delivers
          // it.
          Fonts.loadTypeface(this, usedFont.family, usedFont.variantName) { typeface ->
            applyTextTypeface(dest, selectedSticker, typeface)
          }
        } else if (selectedSticker is DrawableSticker) {
          // The media fields and a fresh Size are copied into a new Media, so the duplicate
          // doesn't hold the original's Size instance.
          val media = Media(selectedSticker.media.type).apply {
            fileUrl = selectedSticker.media.fileUrl
            url = selectedSticker.media.url
            thumbUrl = selectedSticker.media.thumbUrl
            size = Size(selectedSticker.media.size.width, selectedSticker.media.size.height)
          }

          // SVG stickers are rebuilt from the copied media as a new element (existingElement =
          // null) instead of copying the drawable.
          if (selectedSticker.type == DrawableSticker.Type.SVG)
            addOrReplaceDrawableSticker(media, selectedSticker.type, existingElement = null) { applyStickerChange(it, selectedSticker) }
          else {
            // mutate() gives the copy its own drawable state, so alpha or crop changes on one
            // sticker don't show on the other. With no drawable or constant state, nothing is
            // duplicated and false is returned.
            val dest = DrawableSticker(
              selectedSticker.drawable?.constantState?.newDrawable(resources)?.mutate() ?: return false,
              media,
              selectedSticker.type
            ).apply {
              alpha = selectedSticker.alpha
              // Rect(Rect) copies the crop bounds, so the two stickers don't share one mutable
              // Rect.
              cropRect = selectedSticker.cropRect?.let(::Rect)
              cropX = selectedSticker.cropX
              cropY = selectedSticker.cropY
              cropScale = selectedSticker.cropScale
              stickerTags = selectedSticker.stickerTags?.map { DrawableSticker.StickerTag(it.index, it.label, it.min, it.max) }
            }
            dest.invalidate(this) { applyStickerChange(dest, selectedSticker) }
          }
        }
      }
      ElementActionType.BringToFront -> {
        getStickerView().reorderSticker(selectedSticker, getStickerView().getStickerIndex(selectedSticker))
      }
      ElementActionType.SendToBack -> {
        getStickerView().reorderSticker(selectedSticker, getStickerView().getStickerIndexBelow(selectedSticker))
      }
      // Top maps to index 0 and bottom to the last index, stickerCount - 1.
      ElementActionType.SendToTop -> {
        getStickerView().reorderSticker(selectedSticker, 0)
      }
      ElementActionType.SendToBottom -> {
        getStickerView().reorderSticker(selectedSticker, getStickerView().stickerCount - 1)
      }
      // Requires a selected sticker (!!). Flipping item.type makes the same action item offer
      // Unlock next time, and reloadCell redraws it.
      ElementActionType.Lock -> {
        selectedSticker!!.locked = true
        element.locked = true
        item.type = ElementActionType.Unlock
        refreshSticker(selectedSticker)
        getStickerView().invalidate()
        reloadCell()
      }
      ElementActionType.Unlock -> {
        selectedSticker!!.locked = false
        element.locked = false
        item.type = ElementActionType.Lock
        refreshSticker(selectedSticker)
        getStickerView().invalidate()
        reloadCell()
      }
      ElementActionType.RemoveBackground -> {
        when {
          isCompanyLinked -> {
            showMessage("Remove background in editor")
          }
          canRemoveBackground || isBackgroundRemovalUnlocked -> {
            if (selectedSticker is DrawableSticker) {
              // Background removal only runs for local-URL or asset media. Paid media that has
              // purchase JSON stops at the paywall.
              if (selectedSticker.media.type == Media.typeLocalUrl || selectedSticker.media.type == Media.typeAsset) {
                if (selectedSticker.media.paid && selectedSticker.media.purchaseJson != null) {
                  showRemoveBackgroundPaywall()
                  return false
                }

                // The path and id are captured before the upload starts, because the progress and
                // result callbacks use them to identify this sticker.
                val originalFilePath = selectedSticker.filePath
                val originalMediaId = selectedSticker.media.mediaId

                // The position is read before the action is removed from the list and is then
                // passed on to handleUploadState.
                val position = items.indexOf(item)
                remove(position)

                showSnackBar(R.string.this_may_take_a_while, color = resolveColor(R.color.gray_themed))
                pendingRemovals.offer(originalFilePath)
                refreshEditor()

                // Assumes local and asset media always carry a fileUrl. This throws otherwise.
                val localUrl = selectedSticker.media.fileUrl!!

                lifecycleScope.uploadFileToS3OrDefault(File(localUrl), "image", "original", onProgress = { fraction ->
                  updateUploadProgress(originalFilePath, originalMediaId, fraction)
                }) { upload, newUrl, defaultUrl, success ->
                  handleUploadState(selectedSticker, position, item, originalFilePath, originalMediaId, upload, newUrl, defaultUrl, success)
                }
              }
            }
          }
          else -> {
            showSnackbarWithAction("Remove background in video editor", inEditor = true, elementId = item.element.id)
          }
        }
      }
      ElementActionType.Crop -> {
        if (selectedSticker is DrawableSticker) {
          lifecycleScope.launchSuspend {
            // The crop intent is built on the IO dispatcher. A null intent means no crop screen is
            // started.
            val intent = withContext(ioDispatcher) {
              createCropIntent(selectedSticker, item)
            }
            if (intent != null)
              // The result comes back under request code 203, so the result handling must use the
              // same code.
              startActivityForResult(intent, 203)
          }
        }
      }
      ElementActionType.ReplaceImage -> {
        if (!isGlobal && (selectedSticker as? DrawableSticker)?.type == DrawableSticker.Type.IMAGE)
          image(element.id, false, silentUpdate)
      }
      ElementActionType.ReplaceElement -> {
        // Unlike ReplaceImage, this also runs for text stickers and when nothing is selected,
        // since a null type compares as not IMAGE.
        if (!isGlobal && (selectedSticker as? DrawableSticker)?.type != DrawableSticker.Type.IMAGE)
          replaceElement(element, silentUpdate)
      }
      ElementActionType.EditText -> {
        text(element)
      }
      ElementActionType.ReplaceText -> {
        pendingElement = element
        if (selectedSticker != null)
          selectedSticker.select()
        replaceText(true)
      }
      ElementActionType.TextFont -> {
        textFont(element, silentUpdate)
      }
      ElementActionType.Italic -> {
        if (selectedSticker is TextSticker) {
          val usedFont = item.element.textSettings!!.usedFont
          // Asks for the same weight and width with the opposite uprightness, which toggles
          // italic. A null result means the family has no such face.
          val fontName = usedFont.family.findVariant(
            usedFont.style.weightOf,
            !usedFont.style.isUpright,
            usedFont.width
          )
          if (fontName == null)
            showToastRes(R.string.this_font_does_not_have_an_italic_font_face)
          else
            applyTextFont(element, usedFont, item, selectedSticker, reloadCell, fontName)
        }
      }
      ElementActionType.Bold -> {
        if (selectedSticker is TextSticker) {
          val usedFont = item.element.textSettings!!.usedFont

          if (usedFont.family.boldVariants(usedFont.style.isUpright, usedFont.width).isEmpty())
            showToastRes(R.string.this_font_does_not_have_a_bold_font_face)
          else
            applyTextColor(
              element, usedFont, item, selectedSticker, reloadCell,
              usedFont.family.closestVariant(
                if (usedFont.isBold) 400 else 700,
                usedFont.style.isItalicStyle,
                usedFont.style.stretchOf,
                usedFont.width
              )
            )
        }
      }
      ElementActionType.Underline -> {
        if (selectedSticker is TextSticker) {
          // The sticker is toggled first and the model copies its value, so both always agree.
          // updateLayout runs before refresh because the text layout depends on the setting.
          selectedSticker.settings.underline = !selectedSticker.settings.underline
          item.element.textSettings?.underline = selectedSticker.settings.underline
          selectedSticker.updateLayout()
          refreshSticker(selectedSticker)
          getStickerView().invalidate()
          reloadCell()
        }
      }
      ElementActionType.BulletPoints -> {
        if (selectedSticker is TextSticker) {
          selectedSticker.settings.bulletPoints = !selectedSticker.settings.bulletPoints
          item.element.textSettings?.bulletPoints = selectedSticker.settings.bulletPoints
          selectedSticker.updateLayout()
          refreshSticker(selectedSticker)
          getStickerView().invalidate()
          reloadCell()
        }
      }
      ElementActionType.TextAlignmentLeft -> {
        if (selectedSticker is TextSticker) {
          selectedSticker.settings.alignment = TextSettings.Alignment.left
          item.element.textSettings!!.alignment = TextSettings.Alignment.left
          selectedSticker.updateLayout()
          refreshSticker(selectedSticker)
          getStickerView().invalidate()
          reloadCell()
        }
      }
      ElementActionType.TextAlignmentCenter -> {
        if (selectedSticker is TextSticker) {
          selectedSticker.settings.alignment = TextSettings.Alignment.center
          item.element.textSettings!!.alignment = TextSettings.Alignment.center
          selectedSticker.updateLayout()
          refreshSticker(selectedSticker)
          getStickerView().invalidate()
          reloadCell()
        }
      }
      ElementActionType.TextAlignmentRight -> {
        if (selectedSticker is TextSticker) {
          selectedSticker.settings.alignment = TextSettings.Alignment.right
          item.element.textSettings!!.alignment = TextSettings.Alignment.right
          selectedSticker.updateLayout()
          refreshSticker(selectedSticker)
          getStickerView().invalidate()
          reloadCell()
        }
      }
      ElementActionType.FlipHorizontal -> {
        // The model flag toggles even for global actions. The view is flipped only for a selected
        // per-element sticker.
        item.element.flippedHorizontally = !item.element.flippedHorizontally
        reloadCell()

        if (!isGlobal && selectedSticker != null) {
          getStickerView().flipSticker(selectedSticker, 1)
          refreshSticker(selectedSticker)
          getStickerView().invalidate()
        }
      }
      ElementActionType.FlipVertical -> {
        item.element.flippedVertically = !item.element.flippedVertically
        reloadCell()

        if (!isGlobal && selectedSticker != null) {
          getStickerView().flipSticker(selectedSticker, 2)
          refreshSticker(selectedSticker)
          getStickerView().invalidate()
        }
      }
      ElementActionType.RotateLeft -> {
        // Global rotation steps by 90 degrees and per-sticker rotation by 15. A single wrap keeps
        // the value in [0, 360) because one step never exceeds 360. For example, 10 - 15 = -5
        // becomes 355.
        item.element.rotation -= if (isGlobal) 90 else 15
        if (item.element.rotation < 0)
          item.element.rotation += 360
        reloadCell()

        if (!isGlobal && selectedSticker != null) {
          getStickerView().rotateSticker(-15f)
          // After the view rotates, the model takes the sticker's own rotation, so the view value
          // wins over the stepped value above.
          element.rotation = selectedSticker.rotation
          refreshSticker(selectedSticker)
          getStickerView().invalidate()
        }
      }
      ElementActionType.RotateRight -> {
        // Wraps once at 360. For example, 350 + 15 = 365 becomes 5.
        item.element.rotation += if (isGlobal) 90 else 15
        if (item.element.rotation >= 360)
          item.element.rotation -= 360
        reloadCell()

        if (!isGlobal && selectedSticker != null) {
          getStickerView().rotateSticker(15f)
          element.rotation = selectedSticker.rotation
          refreshSticker(selectedSticker)
          getStickerView().invalidate()
        }
      }
      ElementActionType.RotateClear -> {
        item.element.rotation = 0f
        reloadCell()

        if (!isGlobal && selectedSticker != null) {
          // Rotating by the negative of the current angle brings the sticker back to 0.
          getStickerView().rotateSticker(-selectedSticker.rotation)
          element.rotation = 0f
          refreshSticker(selectedSticker)
          getStickerView().invalidate()
        }
      }
      ElementActionType.Opacity -> {
        val view = inflatePicker(R.layout.editor_opacity_picker, silentUpdate) ?: return false
        val etOpacity = view.findViewById<TextView>(R.id.etOpacity)
        editor.secondaryPicker.textField.opacity.set(etOpacity)

        // opacityWatchers is shared by every picker in this method. Detaching the old watchers
        // before clear() stops a picker bound earlier from still writing to another element
        // through the same field.
        opacityWatchers.forEach { etOpacity.removeTextChangedListener(it) }
        opacityWatchers.apply {
          clear()
          // The picker works in percent while the element stores a fraction. For example, opacity
          // 0.35 shows as 35.
          add(
            view.findViewById<SeekBar>(R.id.sbOpacity).bindFloatPicker(
              etOpacity,
              0,
              getIntegerRes(R.integer.opacity_max),
              def = 100f * element.opacity,
              elementKey = editor.secondaryPicker.slider.opacity.key
            ) { opacity, silentUpdate ->
              applyOpacity(isGlobal, selectedSticker, element, reloadCell, opacity, silentUpdate)
            }!!
          )
        }
      }
      ElementActionType.FontSize -> {
        if (selectedSticker is TextSticker) {
          // pendingElement is set before the picker opens, because the size callback doesn't
          // receive the element.
          pendingElement = element
          val view = inflatePicker(R.layout.editor_text_size_picker, silentUpdate) ?: return false
          val etTextSize = view.findViewById<TextView>(R.id.etTextSize)
          editor.secondaryPicker.textField.textSize.set(etTextSize)

          opacityWatchers.forEach { etTextSize.removeTextChangedListener(it) }
          opacityWatchers.apply {
            clear()
            val sbTextSize = view.findViewById<SeekBar>(R.id.sbTextSize)
            val maxTextSize = getIntegerRes(R.integer.text_size_max)
            val textSettings = element.textSettings!!
            add(
              sbTextSize.bindFloatPicker(
                etTextSize,
                1,
                maxTextSize,
                999,
                selectedSticker.baseSize * textSettings.size / viewScale,
                elementKey = editor.secondaryPicker.slider.textSize.key
              ) { textSize, silentUpdate ->
                notifyTextSizeChanged(selectedSticker, textSize, silentUpdate)
              }!!
            )
          }
        }
      }
      ElementActionType.SpacingAll -> {
        if (selectedSticker is TextSticker) {
          val textSettings = element.textSettings!!
          val view = inflatePicker(R.layout.editor_spacing_picker, silentUpdate) ?: return false
          val etLineSpacing = view.findViewById<TextView>(R.id.etLineSpacing)
          val etLetterSpacing = view.findViewById<TextView>(R.id.etLetterSpacing)
          editor.secondaryPicker.textField.lineSpacing.set(etLineSpacing)
          editor.secondaryPicker.textField.letterSpacing.set(etLetterSpacing)

          opacityWatchers.forEach {
            etLineSpacing.removeTextChangedListener(it)
            etLetterSpacing.removeTextChangedListener(it)
          }
          opacityWatchers.clear()

          // Paragraph spacing, word spacing and indent are hidden; line and letter spacing only when offered
          (view.findViewById<SeekBar>(R.id.sbParagraphSpacing).parent as View).visibility = View.GONE

          // A spacing slider is bound only when the action offers it as a child. The negative
          // lower bounds (-10 and -5) allow tightened spacing.
          if (item.children.any { it.type == ElementActionType.LineSpacing }) {
            opacityWatchers.add(
              view.findViewById<SeekBar>(R.id.sbLineSpacing).bindFloatPicker(
                etLineSpacing,
                -10,
                getIntegerRes(R.integer.line_spacing_max),
                300,
                textSettings.lineSpacing,
                elementKey = editor.secondaryPicker.slider.lineSpacing.key
              ) { lineSpacing, silentUpdate ->
                applyLineSpacing(element, selectedSticker, lineSpacing, silentUpdate)
              }!!
            )
          } else {
            (view.findViewById<SeekBar>(R.id.sbLineSpacing).parent as View).visibility = View.GONE
          }

          (view.findViewById<SeekBar>(R.id.sbWordSpacing).parent as View).visibility = View.GONE

          if (item.children.any { it.type == ElementActionType.LetterSpacing }) {
            opacityWatchers.add(
              view.findViewById<SeekBar>(R.id.sbLetterSpacing).bindFloatPicker(
                etLetterSpacing,
                -5,
                getIntegerRes(R.integer.letter_spacing_max),
                300,
                textSettings.letterSpacing,
                elementKey = editor.secondaryPicker.slider.letterSpacing.key
              ) { letterSpacing, silentUpdate ->
                applyLetterSpacing(element, selectedSticker, letterSpacing, silentUpdate)
              }!!
            )
          } else {
            (view.findViewById<SeekBar>(R.id.sbLetterSpacing).parent as View).visibility = View.GONE
          }

          (view.findViewById<SeekBar>(R.id.sbIndent).parent as View).visibility = View.GONE
        }
      }
      // Text and fill colour share one picker and one apply path, and run with or without a
      // selected sticker.
      ElementActionType.TextColor,
      ElementActionType.FillColor -> {
        showColorPicker(element.fillColor, element.type, null, silentUpdate) {
          applyFillColor(selectedSticker, element, it, reloadCell)
        }
      }
      ElementActionType.VectorFillColor -> {
        if (selectedSticker is DrawableSticker) {
          // sameActionIndex picks which fill group of the vector receives the colour.
          val secondaryIndex = item.sameActionIndex
          showColorPicker(element.fillColor, element.type, null, silentUpdate) {
            applyFillColorToGroup(selectedSticker, element, reloadCell, secondaryIndex, it)
          }
        }
      }
      ElementActionType.StrokeColor -> {
        if (selectedSticker is DrawableSticker) {
          showColorPicker(element.strokeColor, element.type, null, silentUpdate) {
            applyStrokeColor(selectedSticker, element, it, reloadCell)
          }
        }
      }
      ElementActionType.Stroke -> {
        if (selectedSticker is DrawableSticker) {
          val view = inflatePicker(R.layout.editor_stroke_picker, silentUpdate) ?: return false
          val etStrokeWidth = view.findViewById<TextView>(R.id.etStrokeWidth)
          editor.secondaryPicker.textField.strokeWidth.set(etStrokeWidth)

          opacityWatchers.forEach { etStrokeWidth.removeTextChangedListener(it) }
          opacityWatchers.clear()
          opacityWatchers.add(
            view.findViewById<SeekBar>(R.id.sbStrokeWidth).bindFloatPicker(
              etStrokeWidth,
              0,
              getIntegerRes(R.integer.stroke_width_max),
              def = element.strokeWidth,
              elementKey = editor.secondaryPicker.slider.strokeWidth.key
            ) { strokeWidth, silentUpdate ->
              applyStrokeWidth(selectedSticker, element, strokeWidth, silentUpdate, reloadCell)
            }!!
          )

          val strokeStyles = EditorActivity.DashArrayAdapter.dashArrays
          val sStrokeType = view.findViewById<Spinner>(R.id.sStrokeType)
          editor.secondaryPicker.dropDown.stroke.set(sStrokeType)
          sStrokeType.adapter = EditorActivity.DashArrayAdapter(this, strokeStyles)
          // Dash styles come from the shared adapter list, and the same list is handed to the
          // listener so that positions map to the same style.
          sStrokeType.onItemSelectedListener = DashArrayItemSelectedListener(strokeStyles, selectedSticker, this, reloadCell, element)
        }
      }
      else -> {}
    }
    return true
  }
}
