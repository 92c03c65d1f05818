package com.dorderio.app.activity.main

import android.content.DialogInterface
import android.graphics.Typeface
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Media
import com.dorderio.app.model.StickerElements
import com.dorderio.app.model.UsedFont
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.fontStyle
import com.dorderio.app.utilities.typefaceWeight
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.app.widget.stickerView.TextSticker
import com.dorderio.businesscards.R
import com.dorderio.core.util.AlertBuilder
import com.dorderio.core.util.coroutineDispatcher
import com.dorderio.core.util.launchJob
import com.dorderio.core.util.okButton
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import kotlin.text.Regex
import kotlin.jvm.internal.Ref

abstract class StickerViewEditorActivity : EditorActivity(), StickerView.StickerViewListener, StickerElements.StickerTarget {

    interface StickerAction {
        fun undo(activity: StickerViewEditorActivity)
        fun redo(activity: StickerViewEditorActivity)
    }

    companion object {

        /**
         * Matches a case-insensitive "fill:" declaration whose value does not start with "none",
         * ending at ';' or '"', optionally preceded by a backslash.
         */
        private val firstPattern by lazy {
            Pattern.compile("(?i)(fill:(?:(?!none)[^;\">\\s]+))(?:\\s*\\\\?[;\"])")!!
        }

        private val secondPattern by lazy {
            Pattern.compile("(?i)(stroke:(?:(?!none)[^;\">\\s]+))(?:\\s*\\\\?[;\"])")!!
        }

        /**
         * The width value may be empty, because '*' also matches zero characters.
         */
        private val thirdPattern by lazy {
            Pattern.compile("(?i)(stroke-width:[^;\"\\s]*)(?:\\s*\\\\?[;\"])")!!
        }
    }

    /**
     * Keys are matched against sticker ids when deleting. ConcurrentHashMap rejects null keys and
     * values.
     */
    val mediaCache: MutableMap<String, Media> = ConcurrentHashMap()

    var editorElement: EditorElement? = null

    fun applyStrokeColor(sticker: Sticker, editorElement: EditorElement, opacity: Int, hex: String, svg: String): String {
        // This stores the SVG as passed in, before the stroke replacement below.
        this.editorElement?.svgString = svg

        return applyStyleReplacements(svg, sticker as DrawableSticker, editorElement) { attributes, element, block, _, _, _, c, c1, valS, valE, anyValue ->
            if (attributes == null || attributes.strokeOpacity != null) {
                // Opacity 0 forces a fully transparent stroke. Otherwise the block's existing
                // stroke-opacity is kept, or 1.0 when there are no parsed attributes.
                val alpha = if (opacity == 0)
                    0.0f
                else
                    attributes?.strokeOpacity ?: 1.0f

                element?.strokeColor = hex

                // Any stroke-opacity is stripped first, then the stroke is rewritten together with
                // a fresh stroke-opacity, so the block ends up with exactly one of each.
                Regex("$c?stroke$c1$anyValue").replace(
                    Regex("$c?stroke-opacity$c1$anyValue").replace(block, valE),
                    "${c}stroke$c1$valS$hex$valE${c}stroke-opacity$c1$valS$alpha$valE"
                )
            } else
                block
        }
    }

    private fun onSvgReplaceConfirmed(showAdAfterAction: Ref.BooleanRef, media: Media, svgUrl: String?, activity: StickerViewEditorActivity, it: DialogInterface) {
        // When the box is checked, the sticker stays an SVG and reuses the already loaded SVG text
        // if there is any.
        if (showAdAfterAction.element && media.svgString != null) {
            media.thumbUrl = svgUrl
            activity.addOrReplaceSvgStickerFromString(media.svgString!!, media)
        } else if (showAdAfterAction.element)
            activity.addSvgMedia(media)
        else if (svgUrl != null) {
            media.svgString = null
            if (!media.paid)
                media.url = svgUrl
            media.thumbUrl = svgUrl
            activity.addOrReplaceDrawableSticker(media, DrawableSticker.Type.ELEMENT)
        } else if (media.url?.endsWith("svg", ignoreCase = true) == true) {
            // The extension swap only happens when the url contains a dot; "a/b.svg" becomes
            // "a/b.png".
            media.url = media.url!!.replaceAfterLast('.', "png")
            media.thumbUrl = media.url
            val dispatcher = coroutineDispatcher()
            activity.launchJob(coroutineScope = activity.lifecycleScope, dispatcher = dispatcher) {
                activity.addOrReplaceDrawableSticker(media, DrawableSticker.Type.ELEMENT)
            }
        } else
            activity.addOrReplaceDrawableSticker(media, DrawableSticker.Type.ELEMENT)
    }

    fun applyStrokeWidth(sticker: Sticker, editorElement: EditorElement, activity: StickerViewEditorActivity, saveMediaToEditor: () -> Unit, width: Float, isSvg: Boolean) {
        (sticker as DrawableSticker).strokeWidth = width
        editorElement.strokeWidth = width

        // The callback fires only for SVG stickers, so raster stickers report no change here.
        sticker.modifySvg(activity.stickerView, !isSvg, { svg ->
            if (isSvg)
                activity.onStickerChanged(sticker, svg)
        }) { svg ->
            activity.editorElement?.svgString = svg

            activity.applyStyleReplacements(svg, sticker, editorElement) { attributes, _, block, _, blockEnd, blockEndReplacement, c, c1, valS, valE, anyValue ->
                if (attributes == null || attributes.strokeOpacity != null)
                    // The old stroke-width is removed and the new one is appended at the block
                    // end, so the block never holds two widths.
                    Regex(blockEnd).replace(
                        Regex("$c?stroke-width$c1$anyValue").replace(block, valE),
                        "${c}stroke-width$c1$valS$width$valE$blockEndReplacement"
                    )
                else
                    block
            }
        }

        // This runs right after modifySvg returns and saves whatever state the sticker holds at
        // that point.
        saveMediaToEditor()
    }

    fun applyTextFont(editorElement: EditorElement, activity: StickerViewEditorActivity, usedFont: UsedFont, settings: ElementAction, sticker: Sticker, saveMediaToEditor: () -> Unit, style: String) {
        if (editorElement.type == ElementType.textSticker)
            // The typeface loads asynchronously and is applied in the callback. The settings below
            // are updated straight away.
            Fonts.loadTypeface(activity, usedFont.fontFamily, style.typefaceWeight(usedFont.width)) { applyTypefaceToSticker(sticker, activity, it) }

        usedFont.style = style
        // This throws if textSettings is null. Bold is mirrored into both the element settings and
        // the sticker settings.
        settings.element.textSettings!!.bold = usedFont.isBold
        (sticker as TextSticker).settings.bold = usedFont.isBold
        sticker.settings.usedFont = usedFont
        activity.onStickerChanged(sticker)
        activity.stickerView.invalidate()
        saveMediaToEditor()
    }

    private fun applyTypefaceToSticker(sticker: Sticker, activity: StickerViewEditorActivity, it: Typeface) {
        (sticker as TextSticker).typeface = it
        activity.stickerView.invalidate()
    }

    /**
     * The BooleanRef is shared with onCheckBoxToggled, so the OK button reads the checkbox state
     * at click time.
     */
    fun configureCheckBoxDialog(showAdAfterAction: Ref.BooleanRef, media: Media, svgUrl: String?, activity: StickerViewEditorActivity, showCheckBoxDialog: AlertBuilder, content: View) {
        showCheckBoxDialog.okButton {
            onSvgReplaceConfirmed(showAdAfterAction, media, svgUrl, activity, it)
        }
    }

    fun onCheckBoxToggled(showAdAfterAction: Ref.BooleanRef, checked: Boolean) {
        showAdAfterAction.element = checked
    }

    fun applyTextColor(editorElement: EditorElement, activity: StickerViewEditorActivity, usedFont: UsedFont, settings: ElementAction, sticker: Sticker, saveMediaToEditor: () -> Unit, colorOnly: String) {
        if (editorElement.type == ElementType.textSticker)
            // Same flow as applyTextFont, but fontStyle is synced instead of bold.
            Fonts.loadTypeface(activity, usedFont.fontFamily, colorOnly.typefaceWeight(usedFont.width)) { applyTypefaceFromText(sticker, activity, it) }

        usedFont.style = colorOnly
        settings.element.textSettings!!.fontStyle = usedFont.style.fontStyle
        (sticker as TextSticker).settings.fontStyle = usedFont.style.fontStyle
        sticker.settings.usedFont = usedFont
        activity.onStickerChanged(sticker)
        activity.stickerView.invalidate()
        saveMediaToEditor()
    }

    private fun applyTypefaceFromText(sticker: Sticker, activity: StickerViewEditorActivity, it: Typeface) {
        (sticker as TextSticker).typeface = it
        activity.stickerView.invalidate()
    }

    fun showDeleteStickerAlert(activity: StickerViewEditorActivity, alertCompat: AlertBuilder) {
        alertCompat.negativeButton(R.string.wait) { }

        alertCompat.positiveButton(R.string.action_delete) {
            deleteSelectedStickers(activity, it)
        }
    }

    // Removes every sticker that belongs to a cached media entry, then empties the cache
    private fun deleteSelectedStickers(activity: StickerViewEditorActivity, it: DialogInterface) {
        // Cache keys with no matching sticker are skipped. The cache is cleared only after the
        // loop, and the content change is reported once.
        activity.mediaCache.keys.forEach { key ->
            val ss = activity.stickerView.stickers.find { it.id == key }
            if (ss != null)
                activity.stickerView.removeSticker(ss, false, false, true)
        }
        activity.mediaCache.clear()
        activity.onContentChanged()
    }
}
