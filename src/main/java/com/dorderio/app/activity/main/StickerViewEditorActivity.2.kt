package com.dorderio.app.activity.main

import android.graphics.Color
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.Media
import com.dorderio.app.model.StickerElements
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.app.widget.stickerView.TextSticker
import com.dorderio.core.base.colorToHex
import com.dorderio.core.base.colorToHexOpaque
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

abstract class StickerViewEditorActivity : EditorActivity(), StickerView.StickerViewListener, StickerElements.StickerTarget {
    interface StickerAction {
        fun undo(activity: StickerViewEditorActivity)
        fun redo(activity: StickerViewEditorActivity)
    }

    var editorElement: EditorElement? = null

    private val mediaCache: MutableMap<String, Media> = ConcurrentHashMap()

    private var hasChanges = false

    companion object {
        /**
         * Compiled on first use; the fill value may be rgb(r, g, b), a six- or three-digit
         * uppercase hex, or a word, and a fill followed by none is skipped.
         */
        private val fillPattern       by lazy { Pattern.compile("""(fill([\s\S](?!none))*?)(rgb\(([0-9]{1,3}), ([0-9]{1,3}), ([0-9]{1,3})\)|#([0-9A-F]{6})|#([0-9A-F]{3})|\w+)([\s\S]*?>)""") }
        private val strokePattern     by lazy { Pattern.compile("""(stroke(\s*?:\s*?|=\s*?['"])(?!none))(rgb\(\s*?(\d{1,3}),\s*?(\d{1,3}),\s*?(\d{1,3})\)|(\w+))(['"]?;?)""") }
        /**
         * Matches width or height with a single-quoted number followed by a space.
         */
        private val sizePattern       by lazy { Pattern.compile("(width|height)(='[\\d.]*' )") }

        private fun applyLetterSpacing(element: EditorElement, sticker: Sticker, activity: StickerViewEditorActivity, spacing: Float, save: Boolean) {
            // Requires text settings on the element, and the cast below throws if the sticker is
            // not a TextSticker.
            element.textSettings!!.letterSpacing = spacing
            sticker as TextSticker
            sticker.textSettings.letterSpacing = spacing
            sticker.updateLayout()
            // When save is false only the on-screen layout changes; the stored SVG is left as it
            // was.
            if (save) activity.updateStickerSvg(sticker)
            activity.stickerView.invalidate()
        }

        private fun applyTextColor(sticker: Sticker, element: EditorElement, activity: StickerViewEditorActivity, onDone: () -> Unit, color: Int) {
            // A color of 0 (fully transparent) is written as opaque black, so the SVG never
            // receives a zero color; transparency is carried by the opacity value instead.
            val hex = colorToHexOpaque(if (color == 0) Color.BLACK else color)
            when (sticker) {
                is TextSticker -> {
                    sticker.textColor = hex
                    sticker.updateLayout()
                    element.fillColor = hex
                    activity.updateStickerSvg(sticker)
                    activity.stickerView.invalidate()
                }
                is DrawableSticker -> {
                    // Sticker and element get colorToHex of the raw color, unlike hex above, which
                    // maps 0 to black.
                    val hexNoAlpha = colorToHex(color)
                    sticker.fillColor = hexNoAlpha
                    element.fillColor = hexNoAlpha

                    sticker.modifySvg(activity.stickerView,
                        apply = { svg ->
                            activity.updateStickerSvg(sticker, svg)

                            activity.applyElementAction(ElementActionType.VectorFillColor)
                        },
                        colorReplacements = { svg ->
                            activity.editorElement?.svgString = svg
                            activity.replaceSvgColors(svg, sticker, element) { svgColor, svgElement, block, blockStart, _, _, attrStart, attrEnd, valS, valE, anyValue ->
                                if (svgColor?.opacity != null && svgElement != null || svgColor == null && svgElement == null) {
                                    // Keeps the block's existing opacity when it has one,
                                    // otherwise uses the picked color's alpha (alpha 128 gives 128
                                    // / 255 ≈ 0.502); transparent always gives 0.
                                    val opacity = if (color == 0) 0f else svgColor?.opacity ?: (Color.alpha(color) / 255f)
                                    svgColor?.hex = hex
                                    svgElement?.fillColor = hex
                                    val (colorAttribute, opacityAttribute) = activity.colorAndOpacityAttributes(block, blockStart, attrStart, attrEnd)
                                    // Drop the old opacity attribute, then write color and opacity in place of the old color
                                    val withoutOpacity = Regex("$attrStart?$opacityAttribute$attrEnd$anyValue").replace(block, valE)
                                    Regex("$attrStart?$colorAttribute$attrEnd$anyValue").replace(
                                        withoutOpacity,
                                        "$attrStart$colorAttribute$attrEnd$valS$hex$valE$attrStart$opacityAttribute$attrEnd$valS$opacity$valE"
                                    )
                                } else block
                            }
                        }
                    )
                }
            }
            onDone()
        }

        private fun replaceColor(sticker: Sticker, activity: StickerViewEditorActivity, element: EditorElement, onDone: () -> Unit, oldColor: Int, newColor: Int) {
            val hex = colorToHexOpaque(if (newColor == 0) Color.BLACK else newColor)
            // Set once any part of the SVG actually had the old color replaced
            var replaced = false
            sticker as DrawableSticker
            // If no block holds the old color, apply does nothing, so neither onDone nor the
            // element action runs.
            sticker.modifySvg(activity.stickerView,
                apply = { svg ->
                    if (replaced) {
                        // The most common remaining color becomes the sticker's fill color
                        val fill = sticker.svgColors?.filter { it.opacity != null }?.groupingBy { it.hex }?.eachCount()
                            ?.maxByOrNull { it.value }?.key
                        // Null when no remaining color has an opacity.
                        sticker.fillColor = fill
                        element.fillColor = fill
                        activity.updateStickerSvg(sticker, svg)
                        onDone()
                        // Runs after onDone and copies the element's new fill color to the action
                        // targets.
                        activity.applyElementAction(ElementActionType.FillColor) { it.fillColor = element.fillColor }
                    }
                },
                colorReplacements = { svg ->
                    activity.editorElement?.svgString = svg
                    activity.replaceSvgColors(svg, sticker, element) { svgColor, svgElement, block, blockStart, _, _, attrStart, attrEnd, valS, valE, anyValue ->
                        if (svgColor != null && svgColor.color == oldColor && svgColor.opacity != null && svgElement?.fillColor != null) {
                            replaced = true
                            // The condition above guarantees opacity is non-null here.
                            val opacity = if (newColor == 0) 0f else svgColor.opacity!!
                            svgColor.hex = hex
                            svgElement.fillColor = hex
                            val (colorAttribute, opacityAttribute) = activity.colorAndOpacityAttributes(block, blockStart, attrStart, attrEnd)
                            // The old opacity attribute is removed first so the rewrite below
                            // leaves exactly one opacity attribute.
                            val withoutOpacity = Regex("$attrStart?$opacityAttribute$attrEnd$anyValue").replace(block, valE)
                            Regex("$attrStart?$colorAttribute$attrEnd$anyValue").replace(
                                withoutOpacity,
                                "$attrStart$colorAttribute$attrEnd$valS$hex$valE$attrStart$opacityAttribute$attrEnd$valS$opacity$valE"
                            )
                        } else block
                    }
                }
            )
        }

        private fun applyStrokeColor(sticker: Sticker, element: EditorElement, activity: StickerViewEditorActivity, onDone: () -> Unit, color: Int) {
            val hex = colorToHexOpaque(if (color == 0) Color.BLACK else color)
            // The stroke on sticker and element uses the raw color, while the SVG replacement gets
            // hex with 0 mapped to black.
            val hexNoAlpha = colorToHex(color)
            sticker as DrawableSticker
            sticker.strokeColor = hexNoAlpha
            element.strokeColor = hexNoAlpha
            sticker.modifySvg(activity.stickerView,
                apply = { svg -> activity.updateStickerSvg(sticker, svg) },
                colorReplacements = { svg -> replaceStrokeColor(activity, sticker, element, color, hex, svg) }
            )
            onDone()
        }
    }

}
