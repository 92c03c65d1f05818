package com.dorderio.app.activity.main

import android.app.Activity
import android.content.Intent
import android.graphics.RectF
import android.os.Bundle
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.Media
import com.dorderio.app.model.StickerElements
import com.dorderio.app.utilities.CropImageActivity
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.app.widget.stickerView.TextSticker
import com.dorderio.businesscards.R
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.inflateLayout
import com.dorderio.core.util.inflateView
import com.dorderio.core.util.prepareForCreate
import com.dorderio.core.util.setAboveIdRule
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.verbose
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import kotlin.math.roundToInt

abstract class StickerViewEditorActivity : EditorActivity(), StickerView.StickerViewListener, StickerElements.StickerTarget {
    var originalWidth: Int? = null

    open var extraContainerId: Int = 0
        protected set

    var scale = 1f
        private set

    val mediaCache: MutableMap<String, Media> = ConcurrentHashMap()

    val elements: MutableList<EditorElement> = ArrayList()

    override fun consumeBackPress(): Boolean {
        if (!super.consumeBackPress()) {
            // Order matters: panels and overlays close first, then the selection clears, and only
            // then can leaving be confirmed. This only applies when no fragment is on the back
            // stack.
            if (supportFragmentManager.backStackEntryCount <= 0) {
                if (hideOpenPanel() || hideOpenOverlay())
                    return true

                if (deselectElement(false)) {
                    refreshSelection()
                    return true
                }

                // Cached media makes leaving ask for confirmation first.
                if (mediaCache.isNotEmpty()) {
                    alertCompat(R.string.downloading_file, R.string.are_you_sure_you_would_like_to_remove_this_resource_q) {
                        okButton {
                            finish()
                        }
                        cancelButton { }
                    }.showDialog()
                    return true
                }
            }

            return false
        }

        return true
    }

    fun elementOf(sticker: Sticker) = sticker.selectableEditorElement

    // region Sticker listener
    override fun onCanvasSizeChanged(width: Int, height: Int) {
        // With no originalWidth set, the height is used, so scale is 1. E.g. originalWidth 1000
        // and height 500 give 0.5.
        val originalWidth = originalWidth ?: height

        scale = height / originalWidth.toFloat()

        // Stays 0 when no text sticker is selected, but the event is still posted.
        var fontSize = 0f

        (stickerView.currentSticker as? TextSticker)?.let {
            val fontSizeVwC = it.textStyle.fontSize

            fontSize = fontSizeVwC * it.currentScale() / viewScale
        }

        BusEvent("cmdTextSizeScaleChanged", textSizeScale = fontSize).post()
    }
    // endregion

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Result of the crop screen
        if (requestCode == 203 && resultCode == Activity.RESULT_OK) {
            val cropResult = CropImageActivity.getActivityResult(intent) ?: return
            val cropRect = cropResult.cropRect ?: return
            val originalBounds = cropResult.wholeImageRect ?: return
            val sticker = stickerView.currentSticker as? DrawableSticker ?: return
            val crop = elementActions.firstOrNull { it.type == ElementActionType.Crop } ?: return

            val originalWidth = sticker.media.size.width
            val originalHeight = sticker.media.size.height
            // Ratio of the full media size to the image the crop screen worked on. E.g. cropping a
            // 500 px wide thumbnail of a 2000 px image gives xScale 4, so a crop left of 100
            // becomes 400.
            val xScale = originalWidth / originalBounds.width()
            val yScale = originalHeight / originalBounds.height()
            val reapplyingCrop = xScale != 1f || yScale != 1f

            if (reapplyingCrop) {
                verbose("Image size has changed since cropping started (probably because user started crop on thumbnail), scaling by $xScale x $yScale")
                cropRect.set(
                        (cropRect.left * xScale).roundToInt(),
                        (cropRect.top * yScale).roundToInt(),
                        (cropRect.right * xScale).roundToInt(),
                        (cropRect.bottom * yScale).roundToInt())
            }

            sticker.prepareCropUpdate()

            // Only the width and height are compared, so a crop the same size as the image clears
            // the bounds even if offset.
            sticker.cropBounds = if (cropRect.width() == originalWidth.roundToInt() && cropRect.height() == originalHeight.roundToInt())
                null // No need to crop if the crop covers the whole image
            else
                cropRect

            // The element's cropArea mirrors the sticker's cropBounds, reusing its existing RectF
            // when there is one.
            if (sticker.cropBounds != null) {
                if (crop.element.cropArea == null)
                    crop.element.cropArea = RectF()

                crop.element.cropArea!!.set(sticker.cropBounds!!)
            } else {
                crop.element.cropArea = null
            }

            crop.indicatorColor = crop.indicatorColorFor(this)

            refreshElementAction(crop)

            // The sticker view is only replaced and redrawn once the sticker has finished
            // invalidating.
            sticker.invalidate(this) {
                stickerView.replace(sticker)
                stickerView.refresh()
                stickerView.invalidate()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        prepareForCreate()

        super.onCreate(savedInstanceState)

        val editorView = contentContainer()!!.getChildAt(0) as ViewGroup
        val editorToolbar = toolbarView()
        // This also removes the toolbar, so it is added back after the layout and becomes the last
        // child.
        editorView.removeAllViews()

        editorView.inflateLayout(layoutResId, true)

        editorView.addView(editorToolbar)

        // 0 means there is no extra container.
        extraContainerId.takeIf { it != 0 }?.let { id ->
            val c = controlsContainer()

            c?.run {
                val extra = inflateView(id)

                (viewAboveExtra()?.layoutParams as RelativeLayout.LayoutParams).setAboveIdRule(extra.id)

                // If the anchor is not a child, its index is -1 and the view is appended.
                addView(extra, indexOfChild(extraInsertionAnchor()))
            }
        }

        stickerView.setOnStickerOperationListener(this)

        com.pixplicity.sharp.SharpDrawable.prepareView(stickerView)
    }

    companion object {
        val fillPattern: Pattern
            get() = fillPatternLazy.value

        val strokePattern: Pattern
            get() = strokePatternLazy.value

        val sizePattern: Pattern
            get() = sizePatternLazy.value
    }
}
