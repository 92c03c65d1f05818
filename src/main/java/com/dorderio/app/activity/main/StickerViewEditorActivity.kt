/*
 * Drives a sticker editor in which each EditorElement is shown as a sticker with the same id;
 * element actions, bus events, picker results and canvas callbacks change both sticker and
 * element. Changes are recorded as StickerActionRecords on undoStack, new actions clear redoStack,
 * and onUndo and onRedo move records between the stacks and update the top bar. Recording needs an
 * order: select or setEditingSticker first stores a snapshot in editorElement, then
 * updateStickerSvg pairs it with the current state as one step. Media loads in the background
 * while cached in mediaCache, and vector colours are rewritten through applyStyleReplacements.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Media
import com.dorderio.app.model.Project
import com.dorderio.app.model.StickerElements
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.businesscards.R
import java.util.Stack
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import android.graphics.Color
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.TextSticker
import com.dorderio.core.base.colorToHex
import com.dorderio.core.base.colorToHexOpaque
import android.content.DialogInterface
import android.graphics.Typeface
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.UsedFont
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.fontStyle
import com.dorderio.app.utilities.typefaceWeight
import com.dorderio.core.util.AlertBuilder
import com.dorderio.core.util.coroutineDispatcher
import com.dorderio.core.util.launchJob
import com.dorderio.core.util.okButton
import com.dorderio.core.util.cancelButton
import kotlin.text.Regex
import kotlin.jvm.internal.Ref
import com.dorderio.app.model.Licenseable
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOn
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.withActivity
import java.util.concurrent.CancellationException
import java.util.regex.Matcher
import android.graphics.Rect
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.model.Size
import com.dorderio.app.model.TextSettings
import com.dorderio.app.utilities.canRemoveBackground
import com.dorderio.app.utilities.isBackgroundRemovalUnlocked
import com.dorderio.app.utilities.isCompanyLinked
import com.dorderio.app.utilities.isItalicStyle
import com.dorderio.app.utilities.isUpright
import com.dorderio.app.utilities.stretchOf
import com.dorderio.app.utilities.uploadFileToS3 as uploadFileToS3OrDefault
import com.dorderio.app.AppConfig
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.emptyJsonObject
import com.dorderio.app.utilities.getBackgroundRemoverEndpoint
import com.dorderio.app.utilities.jsonBody
import com.dorderio.app.utilities.showUpgradeDialog
import com.dorderio.app.utilities.weightOf
import com.dorderio.app.utilities.editor.bindFloatPicker
import com.dorderio.app.utilities.test.editor
import com.dorderio.core.base.getIntegerRes
import com.dorderio.core.base.isTablet
import com.dorderio.core.base.resolveColor
import com.dorderio.core.util.launchSuspend
import com.dorderio.core.util.showToastRes
import java.io.File
import kotlinx.coroutines.withContext
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.launchAsync
import com.dorderio.app.Dorderio
import com.dorderio.core.util.dispatcher
import com.dorderio.core.util.readText
import com.dorderio.core.util.readString
import java.io.FileInputStream
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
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
import kotlinx.coroutines.flow.update
import android.app.Activity
import android.content.Intent
import android.graphics.RectF
import android.os.Bundle
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.dorderio.app.utilities.CropImageActivity
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.inflateLayout
import com.dorderio.core.util.inflateView
import com.dorderio.core.util.setAboveIdRule
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.verbose
import kotlin.math.roundToInt
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.ExceptionReportUtils
import com.dorderio.app.model.BrandKitElement
import com.dorderio.app.model.BrandKitIcon
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.app.model.BrandKitLogoOrIcon
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.UsedFont as FontSettings
import com.dorderio.app.model.StandardText
import com.dorderio.app.utilities.EditorFonts
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.spToPixels
import com.dorderio.core.util.error
import com.dorderio.core.util.toJson
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import android.content.ComponentCallbacks2
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.contactSupport
import com.dorderio.core.base.resetAnimatingAfter
import com.dorderio.core.util.info
import com.dorderio.core.util.warn
import org.json.JSONObject
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.launchWithWeakRef
import com.dorderio.core.util.ref

/**
 * Subclasses hand their top bar actions to EditorActivity and supply layoutResId, project and
 * createProject; as StickerViewListener the canvas reports taps, changes and removals to the
 * overrides below.
 */
abstract class StickerViewEditorActivity(vararg topBarTypes: EditorTopBarActionType) : EditorActivity(*topBarTypes),
    StickerView.StickerViewListener, StickerElements.StickerTarget {
    /**
     * Shared regular expressions and helpers; the helpers take the activity as a parameter instead
     * of a receiver, so they act on whichever editor called them.
     */
    companion object {
        /**
         * Alternation of SVG tag names spliced into the colour patterns, so that their first group
         * is the tag; svgStyleProperties becomes their second group, the colour property.
         */
        const val svgTagNames = "(g|path|fe|circle|ellipse|line|pattern|polygon|polyline|rect|stop|text|textPath|tspan|feFlood|feDropShadow|feDiffuseLighting|feSpecularLighting)"

        const val svgStyleProperties = "(fill|color|stop-color|flood-color|lighting-color|stroke)"

        /**
         * The names from svgStyleProperties other than color and stroke.
         */
        val fillColorAttributes = listOf("fill", "stop-color", "flood-color", "lighting-color")

        // SVG elements that set a colour through an attribute
        private val fillPattern: Pattern by lazy { "<$svgTagNames[^>]*? $svgStyleProperties=(?!'none|'url)[^>]+?>".toPattern() }

        // SVG elements that set a colour inside their style attribute
        private val strokePattern: Pattern by lazy { "<$svgTagNames[^>]*? style=' *?\\{?[^}']*?$svgStyleProperties:(?!none|url)[^}']+?\\}?'".toPattern() }

        // CSS rules that set a colour on SVG elements
        private val sizePattern: Pattern by lazy { "$svgTagNames *?\\{[^}]*?$svgStyleProperties:(?!none|url)[^}]+?\\}".toPattern() }

        private val fillPatternV2       by lazy { Pattern.compile("""(fill([\s\S](?!none))*?)(rgb\(([0-9]{1,3}), ([0-9]{1,3}), ([0-9]{1,3})\)|#([0-9A-F]{6})|#([0-9A-F]{3})|\w+)([\s\S]*?>)""") }

        private val strokePatternV2     by lazy { Pattern.compile("""(stroke(\s*?:\s*?|=\s*?['"])(?!none))(rgb\(\s*?(\d{1,3}),\s*?(\d{1,3}),\s*?(\d{1,3})\)|(\w+))(['"]?;?)""") }

        private val sizePatternV2       by lazy { Pattern.compile("(width|height)(='[\\d.]*' )") }

        /**
         * Writes the spacing to both element and sticker so the two agree, relays out the text and
         * redraws; only with save set is the change recorded through updateStickerSvg, so picker
         * updates marked silent are not recorded.
         */
        private fun applyLetterSpacing(element: EditorElement, sticker: Sticker, activity: StickerViewEditorActivity, spacing: Float, save: Boolean) {
            element.textSettings!!.letterSpacing = spacing
            // Narrowing cast: the spacing picker that calls this is only bound when the selected
            // sticker is a TextSticker, and any other sticker would throw ClassCastException here.
            sticker as TextSticker
            sticker.textSettings.letterSpacing = spacing
            sticker.updateLayout()
            if (save) activity.updateStickerSvg(sticker)
            activity.stickerView.invalidate()
        }

        /**
         * For a TextSticker the hex becomes its text colour; for a DrawableSticker every matching
         * colour block of the SVG gets the colour with its own opacity attribute, and the
         * VectorFillColor action's indicator is refreshed when the new SVG is applied. onDone runs
         * in every case, also for other sticker types.
         */
        private fun applyTextColor(sticker: Sticker, element: EditorElement, activity: StickerViewEditorActivity, onDone: () -> Unit, color: Int) {
            // Transparent (0) maps to opaque black, so a cleared colour still gives a visible text
            // colour; any other colour goes through colorToHexOpaque unchanged.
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
                    // The sticker and element keep colorToHex of the raw colour, while the SVG
                    // attributes receive the opaque hex plus a separate opacity value computed
                    // below.
                    val hexNoAlpha = colorToHex(color)
                    sticker.fillColor = hexNoAlpha
                    element.fillColor = hexNoAlpha

                    // colorReplacements receives the SVG text and returns it rewritten; apply
                    // receives an SVG and records it with updateStickerSvg against the snapshot
                    // held in editorElement.
                    sticker.modifySvg(activity.stickerView,
                        apply = { svg ->
                            activity.updateStickerSvg(sticker, svg)

                            activity.applyElementAction(ElementActionType.VectorFillColor)
                        },
                        colorReplacements = { svg ->
                            activity.editorElement?.svgString = svg
                            activity.applyStyleReplacements(svg, sticker, element) { svgColor, svgElement, block, blockStart, _, _, attrStart, attrEnd, valS, valE, anyValue ->
                                if (svgColor?.opacity != null && svgElement != null || svgColor == null && svgElement == null) {
                                    // Opacity rule: a transparent pick writes 0; otherwise the
                                    // tag's existing opacity is kept; with no tag it comes from
                                    // the colour's alpha, e.g. alpha 128 gives 128 / 255 ≈ 0.502.
                                    val opacity = if (color == 0) 0f else svgColor?.opacity ?: (Color.alpha(color) / 255f)
                                    svgColor?.hex = hex
                                    svgElement?.fillColor = hex
                                    val (colorAttribute, opacityAttribute) = activity.findColorAttribute(block, blockStart, attrStart, attrEnd)
                                    // Drop the old opacity attribute, then write color and opacity in place of the old color
                                    val withoutOpacity = Regex("$attrStart?$opacityAttribute$attrEnd$anyValue").replace(block, valE)
                                    // Worked example with attribute syntax (attrStart ' ', attrEnd
                                    // '=', quote '): in <path fill='#000000' fill-opacity='0.5'>,
                                    // when findColorAttribute yields fill and fill-opacity,
                                    // cutting the opacity leaves <path fill='#000000''>, the
                                    // colour regex then writes fill='<hex>' fill-opacity='0.5',
                                    // and replaceEachBlock folds the doubled quote, giving <path
                                    // fill='<hex>' fill-opacity='0.5'>.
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

        /**
         * Recolours only the SVG blocks whose tag colour equals oldColor, so one colour group of a
         * vector changes while the others stay; nothing is applied, recorded or reported through
         * onDone unless at least one block matched.
         */
        private fun replaceColor(sticker: Sticker, activity: StickerViewEditorActivity, element: EditorElement, onDone: () -> Unit, oldColor: Int, newColor: Int) {
            val hex = colorToHexOpaque(if (newColor == 0) Color.BLACK else newColor)
            // Set once any part of the SVG actually had the old color replaced
            var replaced = false
            sticker as DrawableSticker
            sticker.modifySvg(activity.stickerView,
                apply = { svg ->
                    if (replaced) {
                        // The most common remaining color becomes the sticker's fill color
                        val fill = sticker.stickerTags?.filter { it.opacity != null }?.groupingBy { it.hex }?.eachCount()
                            ?.maxByOrNull { it.value }?.key
                        // The new fill is the most common hex among tags with an opacity, e.g. #A,
                        // #A and #B give #A; on a tie the first hex reached wins, and with no such
                        // tag the fill becomes null.
                        sticker.fillColor = fill
                        element.fillColor = fill
                        activity.updateStickerSvg(sticker, svg)
                        onDone()
                        // The FillColor action's element takes the new fill so its indicator shows
                        // it.
                        activity.applyElementAction(ElementActionType.FillColor) { it.fillColor = element.fillColor }
                    }
                },
                colorReplacements = { svg ->
                    activity.editorElement?.svgString = svg
                    activity.applyStyleReplacements(svg, sticker, element) { svgColor, svgElement, block, blockStart, _, _, attrStart, attrEnd, valS, valE, anyValue ->
                        if (svgColor != null && runCatching { Color.parseColor(svgColor.color) }.getOrNull() == oldColor && svgColor.opacity != null && svgElement?.fillColor != null) {
                            replaced = true
                            // A transparent pick writes opacity 0; otherwise the tag's own opacity
                            // is kept, so only the hue changes.
                            val opacity = if (newColor == 0) 0f else svgColor.opacity!!
                            svgColor.hex = hex
                            svgElement.fillColor = hex
                            val (colorAttribute, opacityAttribute) = activity.findColorAttribute(block, blockStart, attrStart, attrEnd)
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

        /**
         * Stores the stroke colour on sticker and element, then rewrites the stroke attributes
         * through the member applyStrokeColor, passing the picked colour as its opacity argument,
         * which that method only compares with 0, so a transparent pick writes stroke-opacity 0.
         */
        private fun applyStrokeColor(sticker: Sticker, element: EditorElement, activity: StickerViewEditorActivity, onDone: () -> Unit, color: Int) {
            val hex = colorToHexOpaque(if (color == 0) Color.BLACK else color)
            val hexNoAlpha = colorToHex(color)
            sticker as DrawableSticker
            sticker.strokeColor = hexNoAlpha
            element.strokeColor = hexNoAlpha
            sticker.modifySvg(activity.stickerView,
                apply = { svg -> activity.updateStickerSvg(sticker, svg) },
                colorReplacements = { svg -> activity.applyStrokeColor(sticker, element, color, hex, svg) }
            )
            onDone()
        }

        private val firstPattern by lazy {
            Pattern.compile("(?i)(fill:(?:(?!none)[^;\">\\s]+))(?:\\s*\\\\?[;\"])")!!
        }

        private val secondPattern by lazy {
            Pattern.compile("(?i)(stroke:(?:(?!none)[^;\">\\s]+))(?:\\s*\\\\?[;\"])")!!
        }

        private val thirdPattern by lazy {
            Pattern.compile("(?i)(stroke-width:[^;\"\\s]*)(?:\\s*\\\\?[;\"])")!!
        }

        /**
         * Same expression as sizePattern, written out. Example: in a style block, path {
         * fill:#123456; } matches from the tag name through the closing brace; a rule matches only
         * when some colour property in it has a value other than none or url(...).
         */
        val shapeFillPattern by lazy {
            Pattern.compile("(g|path|fe|circle|ellipse|line|pattern|polygon|polyline|rect|stop|text|textPath|tspan|feFlood|feDropShadow|feDiffuseLighting|feSpecularLighting) *?\\{[^}]*?(fill|color|stop-color|flood-color|lighting-color|stroke):(?!none|url)[^}]+?\\}")
        }

        /**
         * Same expression as fillPattern, written out. Example: <path d='M0 0' fill='#FF0000'>
         * matches as a whole tag up to '>'; the property must follow a space and its value use
         * single quotes, and a tag whose colour attributes are all 'none' or 'url(...)' does not
         * match.
         */
        val tagFillAttributePattern by lazy {
            Pattern.compile("<(g|path|fe|circle|ellipse|line|pattern|polygon|polyline|rect|stop|text|textPath|tspan|feFlood|feDropShadow|feDiffuseLighting|feSpecularLighting)[^>]*? (fill|color|stop-color|flood-color|lighting-color|stroke)=(?!'none|'url)[^>]+?>")
        }

        /**
         * Same expression as strokePattern, written out. Example: <rect
         * style='fill:#00FF00;stroke:none'> matches from '<' to the closing quote of the style
         * value, without the tag's '>'; the optional braces also allow style='{fill:#0f0}'.
         */
        val inlineStylePattern by lazy {
            Pattern.compile("<(g|path|fe|circle|ellipse|line|pattern|polygon|polyline|rect|stop|text|textPath|tspan|feFlood|feDropShadow|feDiffuseLighting|feSpecularLighting)[^>]*? style=' *?\\{?[^}']*?(fill|color|stop-color|flood-color|lighting-color|stroke):(?!none|url)[^}']+?\\}?'")
        }

        /**
         * Stickers and elements are paired only by equal ids; removal and lookup elsewhere rely on
         * this.
         */
        fun matchesStickerElement(s: Sticker, it: EditorElement) = it.id == s.id

        /** Turns [element] into a sticker for [activity] and hands both to [block]; nothing runs when none can be made. */
        suspend fun convertToStickerFromContext(activity: StickerViewEditorActivity, element: EditorElement, block: (EditorElement, Sticker) -> Unit) =
            StickerElements.convertToSticker(activity, element) { _, sticker -> if (sticker != null) block(element, sticker) }

        /**
         * Sorts the loaded stickers into the order of the activity's elements, then through
         * withActivity calls onStickersLoaded and, only while the activity runs and is not
         * finishing, adds them to the canvas and calls onStickerViewInvalidated.
         */
        suspend fun <T : StickerViewEditorActivity> finishReloadingStickers(a: WeakRefHolder<T>, stickers: MutableList<Sticker>, onStickersLoaded: (T) -> Unit, onStickerViewInvalidated: (T) -> Unit) {
            if (stickers.size > 1)
                // The sort key is the element's index by id, e.g. elements [a, b, c] and stickers
                // [c, a] give [a, c]; a sticker with no element gets -1 and sorts first, and a
                // collected activity gives null keys, which sortBy also places first.
                stickers.sortBy { s -> a.ref.get()?.elements?.indexOfFirst { it.id == s?.id } }

            withActivity(a) {
                onStickersLoaded(it)

                // Checked after onStickersLoaded, so that callback runs even when the stickers are
                // not added.
                if (it.running && !it.isFinishing) {
                    it.stickerView.stickers.addAll(stickers)
                    it.stickerView.invalidate()

                    onStickerViewInvalidated(it)
                }
            }
        }

        /**
         * Compares the list against the action's type, not the action itself.
         */
        fun containsElement(list: List<*>, it: ElementAction) = list.contains(it.type)

        fun assignFlag(ref: Ref.BooleanRef, element: Boolean) {
            ref.element = element
        }

        fun invalidateSticker(s: DrawableSticker, activity: StickerViewEditorActivity) {
            activity.onStickerChanged(s)
            activity.stickerView.invalidate()
        }

        /**
         * Only a DrawableSticker carries media; any other sticker gives null on the left, so it
         * matches only a Licenseable whose licenseId is null.
         */
        fun Licenseable.hasSameLicense(s: Sticker) = (s as? DrawableSticker)?.media?.licenseId == licenseId

        /**
         * Sets the typeface, calls onStickerChanged and redraws; unlike the two helpers below it
         * does not add the sticker to the canvas.
         */
        fun setTypefaceAndNotify(s: TextSticker, activity: StickerViewEditorActivity, typeface: Typeface?) {
            s.typeface = typeface
            activity.onStickerChanged(s)
            activity.stickerView.invalidate()
        }

        /**
         * Sets the typeface, adds the sticker to the canvas, relays out its text and redraws;
         * setTypefaceAndReattach runs the same steps.
         */
        fun setTypefaceAndRefresh(s: TextSticker, activity: StickerViewEditorActivity, typeface: Typeface?) {
            s.typeface = typeface
            activity.stickerView.addSticker(s)
            s.updateLayout()
            activity.stickerView.invalidate()
        }

        fun setTypefaceAndReattach(s: TextSticker, activity: StickerViewEditorActivity, typeface: Typeface?) {
            s.typeface = typeface
            activity.stickerView.addSticker(s)
            s.updateLayout()
            activity.stickerView.invalidate()
        }

        /** Replaces every match in [sb] with the replacer's output, returning the failure if one occurred. */
        fun Matcher.replaceEachBlock(replacer: (bg: DrawableSticker.StickerTag?, es: EditorElement?, oldSvg: String, oldString: String, newString: String, ensureAlpha: String, openingChar: Char, closingChar: Char, closerIfQuoted: String, closer: String, closerRegex: String) -> String, s: DrawableSticker, iterator: Ref.IntRef, element: EditorElement, sb: StringBuilder, offset: Ref.IntRef, oldString: String, newString: String, openingChar: Char, closingChar: Char, openingQuote: Char?, closingQuote: Char? = openingQuote, ensureAlpha: String = "\$0", excludedChars: String = ""): Throwable? =
            try {
                // closerRegex matches one value up to its end: with quote ' it is '[^']*'? , and
                // for style text closed by ';' with '}' excluded it is [^;}]*;? .
                val closerIfQuoted = openingQuote?.toString() ?: ""
                val closer = closingQuote?.toString() ?: ""
                val closerRegex = closerIfQuoted + "[^" + (closingQuote ?: closingChar) + excludedChars + "]*" + closer + "?"
                // Replacements can leave the closing quote or separator doubled, e.g. '' or ;;,
                // and this regex folds any run of two or more back into one.
                val repeatedCloser = Regex(closer + closer + "+")

                while (find()) {
                    val oldSvg = group()
                    // A match may start before oldString, as with the tag name before style=' or
                    // before {; that prefix is kept as it is and only the text from oldString on
                    // goes to replacer.
                    val prefix = oldSvg.substringBefore(oldString, "")
                    val block = oldSvg.substring(prefix.length)

                    // iterator is shared across every pass, so the Nth block found overall pairs
                    // with stickerTags[N] and vectorShapes[N]; a missing entry gives null.
                    val bg = s.stickerTags?.getOrNull(iterator.element)
                    val es = element.vectorShapes?.getOrNull(iterator.element)

                    // newString gets a trailing '$' so callers can use it as an end-of-block
                    // anchor, e.g. ;?(\})$ .
                    val newSvg = prefix + repeatedCloser.replace(replacer(bg, es, block, oldString, newString + "\$", ensureAlpha, openingChar, closingChar, closerIfQuoted, closer, closerRegex), closer)

                    // The matcher runs over the original SVG while edits go into sb, so each match
                    // is shifted by the total length change so far, e.g. after one block grew by
                    // 20 characters a match at 100..140 is replaced at 120..160.
                    sb.replace(start() + offset.element, end() + offset.element, newSvg)
                    offset.element += newSvg.length - oldSvg.length
                    ++iterator.element
                }
                null
            } catch (t: Throwable) {
                // Cancellation is rethrown so coroutine cancellation still propagates; any other
                // failure is logged and returned, leaving sb with the blocks replaced before it.
                if (t is CancellationException) throw t

                logThrowable(6, t)
                t
            }

    val fillPatternV6 by

    lazy { Pattern.compile("fill-beneath.*s(\\d+)-(.*)\\.(jpeg|jpg|png)") }

    val strokePatternV6 by

    lazy { Pattern.compile("stroke-beneath.*s(\\d+)-(.*)\\.(jpeg|jpg|png)") }

    val sizePatternV6 by

    lazy { Pattern.compile("fit-within.*s(\\d+)-(.*)\\.(jpeg|jpg|png)") }

    val firstPatternV7: Pattern get() = fillPattern

    val secondPatternV7: Pattern get() = strokePattern

    val thirdPatternV7: Pattern get() = sizePattern

        lateinit var colorProperties: List<String>

        val fillPatternV8 by lazy { Pattern.compile("fill|color|style|#[0-9A-Fa-f]{3,8}") }

        val stopColorPattern by lazy { Pattern.compile("stop-color|color") }

        val sizePatternV8 by lazy { Pattern.compile("height|width") }

        val fillPatternV9: Pattern
            get() = fillPattern

        val strokePatternV9: Pattern
            get() = strokePattern

        val sizePatternV9: Pattern
            get() = sizePattern

        /* <element */
        private val firstPatternV11: Pattern by lazy { Pattern.compile("""<[a-zA-Z0-9]*?\ */? *>""") }

        /* style='font-size: 178px' */
        private val secondPatternV11: Pattern by lazy { Pattern.compile("""[a-z-]*: */([0-9.,]*+(?=px)|(?<=_)[0-9]+)(?=[^;]*+(;|')+)""") }

        /* json: {"fonts": "Arial"} */
        private val thirdPatternV11: Pattern by lazy { Pattern.compile("""\{[a-zA-z]*?;?\}""") }

        private val fillPatternV12: Pattern by lazy { Pattern.compile("fill[\\s]?:[\\s]?(#[\\da-zA-Z]{6})") }

        private val strokePatternV12: Pattern by lazy { Pattern.compile("stroke[\\s]?:[\\s]?(#[\\da-zA-Z]{6})") }

        private val sizePatternV12: Pattern by lazy { Pattern.compile("font\\-size[\\s]?:[\\s]?(\\d+)") }

    private val fillPatternV13 = lazy { tryRegex("#?(#[\\dA-F]{6,8}|[\\da-f]{6,8});") }

    val firstPatternV13: Pattern
      get() = fillPatternV13.value

    private val strokePatternV13 = lazy { tryRegex(""""stroke":"#?(#[\dA-F]{6,8}|[\da-f]{6,8})"""") }

    val secondPatternV13: Pattern
      get() = strokePatternV13.value

    private val sizePatternV13 = lazy { tryRegex("""font-size:\s*[\d.]+px;""") }

    val thirdPatternV13: Pattern
      get() = sizePatternV13.value

    /** Compiles [regex]; an invalid pattern is logged and matches nothing. */
    private fun tryRegex(regex: String): Pattern = try {
        Pattern.compile(regex)
    } catch (e: java.util.regex.PatternSyntaxException) {
        logThrowable(6, e)
        // (?!) is an empty negative lookahead that never succeeds, so callers always get a usable
        // Pattern.
        Pattern.compile("(?!)")
    }
    }

    interface StickerAction {
        fun undo(activity: StickerViewEditorActivity)
        fun redo(activity: StickerViewEditorActivity)
    }

    /**
     * Baseline for scale in onCanvasSizeChanged; while null the current height is used, giving
     * scale 1.
     */
    var originalWidth: Int? = null

    /**
     * Snapshot of the sticker being edited, taken by setEditingSticker before a change;
     * updateStickerSvg uses it as the before state of an undo step and then replaces it with the
     * after state.
     */
    var editorElement: EditorElement? = null

    var downloadId: String? = null

    /**
     * Media whose sticker is still loading, keyed by the id that sticker gets; removing a sticker
     * whose id is still a key completes its download instead of recording a step, and a non-empty
     * cache makes back press ask before leaving.
     */
    private val mediaCache: MutableMap<String, Media> = ConcurrentHashMap()

    /**
     * The element models of the canvas, in saved drawing order; finishReloadingStickers sorts
     * stickers by their index here.
     */
    val elements: MutableList<EditorElement> = ArrayList()

    /**
     * Most recent step on top; onTrimMemory drops entries from the bottom, the oldest.
     */
    val undoStack = Stack<StickerAction>()

    val redoStack = Stack<StickerAction>()

    /**
     * Set by the licensed ping and cleared in completeStickerDownload once no download remains and
     * no URL-backed media is on the canvas; while set, elementActions hides RemoveBackground and
     * Unlock.
     */
    var isLoading: Boolean = false

    val isEditable: Boolean = true

    private var userRewardedSubscription: Boolean = false

    var stickerCount = 0

    /**
     * Canvas height divided by originalWidth, set in onCanvasSizeChanged.
     */
    override var scale = 1f

    /**
     * Resolved once by findViewById, so it must not be read before onCreate has inflated
     * layoutResId; mode NONE adds no locking, so reads from more than one thread are unsupported.
     */
    val stickerView: StickerView by lazy(LazyThreadSafetyMode.NONE) { findViewById<StickerView>(R.id.stickerView) }

    /**
     * While true, onUndo and onRedo do nothing.
     */
    private var hasChanges = false

    /** Text watchers of the pickers bound to the selected sticker, detached before a picker is bound again. */
    private val opacityWatchers: MutableList<android.text.TextWatcher> = mutableListOf()

    /**
     * Rewrites stroke and stroke-opacity in each block whose tag has a stroke opacity, or that has
     * no tag; other blocks come back unchanged. Stroke opacity is 0 when opacity is 0, else the
     * tag's value, else 1. this.editorElement is the activity's snapshot, shadowed by the
     * parameter of the same name, and gets the incoming SVG.
     */
    fun applyStrokeColor(sticker: Sticker, editorElement: EditorElement, opacity: Int, hex: String, svg: String): String {
        this.editorElement?.svgString = svg

        return applyStyleReplacements(svg, sticker as DrawableSticker, editorElement) { attributes, element, block, _, _, _, c, c1, valS, valE, anyValue ->
            if (attributes == null || attributes.strokeOpacity != null) {
                val alpha = if (opacity == 0)
                    0.0f
                else
                    attributes?.strokeOpacity ?: 1.0f

                element?.strokeColor = hex

                // Same remove-then-write steps as the fill example: the old stroke-opacity is cut
                // out, then stroke is replaced by the new stroke and stroke-opacity pair.
                Regex("$c?stroke$c1$anyValue").replace(
                    Regex("$c?stroke-opacity$c1$anyValue").replace(block, valE),
                    "${c}stroke$c1$valS$hex$valE${c}stroke-opacity$c1$valS$alpha$valE"
                )
            } else
                block
        }
    }

    /**
     * Decides how the picked SVG is added. With the box checked, inline SVG text is used directly
     * with svgUrl as thumbnail, else the media loads as a vector. Unchecked, an svgUrl makes it a
     * non-vector element, where paid media keeps its url and only the thumbnail changes; a url
     * ending in svg is switched to the png of the same name; anything else is added as it is.
     */
    private fun onSvgReplaceConfirmed(showAdAfterAction: Ref.BooleanRef, media: Media, svgUrl: String?, activity: StickerViewEditorActivity, it: DialogInterface) {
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
            // Example: a/logo.svg becomes a/logo.png; replaceAfterLast keeps everything up to the
            // last dot.
            media.url = media.url!!.replaceAfterLast('.', "png")
            media.thumbUrl = media.url
            val dispatcher = coroutineDispatcher()
            activity.launchJob(coroutineScope = activity.lifecycleScope, dispatcher = dispatcher) {
                activity.addOrReplaceDrawableSticker(media, DrawableSticker.Type.ELEMENT)
            }
        } else
            activity.addOrReplaceDrawableSticker(media, DrawableSticker.Type.ELEMENT)
    }

    /**
     * Sets the width on sticker and element and writes stroke-width into each block whose tag has
     * a stroke opacity or that has no tag; only SVG stickers record the result. Example with CSS
     * syntax: {fill:#000;stroke-width:2} loses ;stroke-width:2, leaving {fill:#000;}, and the end
     * anchor ;?(\})$ is replaced by ;stroke-width:3.0;}, giving {fill:#000;stroke-width:3.0;}.
     */
    fun applyStrokeWidth(sticker: Sticker, editorElement: EditorElement, activity: StickerViewEditorActivity, saveMediaToEditor: () -> Unit, width: Float, isSvg: Boolean) {
        (sticker as DrawableSticker).strokeWidth = width
        editorElement.strokeWidth = width

        sticker.modifySvg(activity.stickerView, { svg ->
            if (isSvg)
                activity.updateStickerSvg(sticker, svg)
        }) { svg ->
            activity.editorElement?.svgString = svg

            activity.applyStyleReplacements(svg, sticker, editorElement) { attributes, _, block, _, blockEnd, blockEndReplacement, c, c1, valS, valE, anyValue ->
                if (attributes == null || attributes.strokeOpacity != null)
                    Regex(blockEnd).replace(
                        Regex("$c?stroke-width$c1$anyValue").replace(block, valE),
                        "${c}stroke-width$c1$valS$width$valE$blockEndReplacement"
                    )
                else
                    block
            }
        }

        saveMediaToEditor()
    }

    /**
     * Applies the style picked by the Bold action: for text stickers the typeface for style is
     * requested through Fonts.loadTypeface and set in its callback, while style, the bold flags of
     * element and sticker and the sticker's font change at once and the change is reported.
     */
    fun applyTextFont(editorElement: EditorElement, activity: StickerViewEditorActivity, usedFont: UsedFont, settings: ElementAction, sticker: Sticker, saveMediaToEditor: () -> Unit, style: String) {
        if (editorElement.type == ElementType.textSticker)
            Fonts.loadTypeface(activity, usedFont.fontFamily, style) { applyTypefaceToSticker(sticker, activity, it) }

        usedFont.style = style
        // isBold is read after style was set, so the flags follow the new style.
        settings.editorElement.textSettings!!.bold = usedFont.isBold
        (sticker as TextSticker).settings.bold = usedFont.isBold
        sticker.settings.font = usedFont
        activity.onStickerChanged(sticker)
        activity.stickerView.invalidate()
        saveMediaToEditor()
    }

    /**
     * Callback of Fonts.loadTypeface: sets the loaded typeface, which may be null, and redraws.
     */
    private fun applyTypefaceToSticker(sticker: Sticker, activity: StickerViewEditorActivity, it: Typeface?) {
        (sticker as TextSticker).typeface = it
        activity.stickerView.invalidate()
    }

    /**
     * Only the OK button is wired: it runs onSvgReplaceConfirmed with the checkbox state held in
     * showAdAfterAction at the moment it is pressed.
     */
    fun configureCheckBoxDialog(showAdAfterAction: Ref.BooleanRef, media: Media, svgUrl: String?, activity: StickerViewEditorActivity, showCheckBoxDialog: AlertBuilder<*>, content: View) {
        showCheckBoxDialog.okButton {
            onSvgReplaceConfirmed(showAdAfterAction, media, svgUrl, activity, it)
        }
    }

    /**
     * Checkbox callback; onSvgReplaceConfirmed reads this flag.
     */
    fun onCheckBoxToggled(showAdAfterAction: Ref.BooleanRef, checked: Boolean) {
        showAdAfterAction.element = checked
    }

    /**
     * Applies the style colorOnly to the font, as the Italic action passes it: the typeface for it
     * is requested for text stickers, and the style, the italic flags of element and sticker and
     * the sticker's font change at once.
     */
    fun applyTextColor(editorElement: EditorElement, activity: StickerViewEditorActivity, usedFont: UsedFont, settings: ElementAction, sticker: Sticker, saveMediaToEditor: () -> Unit, colorOnly: String) {
        if (editorElement.type == ElementType.textSticker)
            Fonts.loadTypeface(activity, usedFont.fontFamily, colorOnly) { applyTypefaceFromText(sticker, activity, it) }

        usedFont.style = colorOnly
        settings.editorElement.textSettings!!.italic = usedFont.isItalic
        (sticker as TextSticker).settings.italic = usedFont.isItalic
        sticker.settings.font = usedFont
        activity.onStickerChanged(sticker)
        activity.stickerView.invalidate()
        saveMediaToEditor()
    }

    private fun applyTypefaceFromText(sticker: Sticker, activity: StickerViewEditorActivity, it: Typeface?) {
        (sticker as TextSticker).typeface = it
        activity.stickerView.invalidate()
    }

    /**
     * Wait does nothing more; Delete removes the stickers of every cached download.
     */
    fun showDeleteStickerAlert(activity: StickerViewEditorActivity, alertCompat: AlertBuilder<*>) {
        alertCompat.negativeButton(R.string.wait) { }

        alertCompat.positiveButton(R.string.action_delete) {
            deleteSelectedStickers(activity, it)
        }
    }

    // Removes every sticker that belongs to a cached media entry, then empties the cache
    private fun deleteSelectedStickers(activity: StickerViewEditorActivity, it: DialogInterface) {
        // Lookup by key works because new stickers take their cache key as id; keys with no
        // sticker on the canvas are simply dropped by clear.
        activity.mediaCache.keys.forEach { key ->
            val ss = activity.stickerView.stickers.find { it.id == key }
            if (ss != null)
                activity.stickerView.removeSticker(ss, false, false, true)
        }
        activity.mediaCache.clear()
        activity.onContentChanged()
    }

    /**
     * Records a move as one element at two positions, e.g. 2 to 0 gives (e, e, 2, 0), which undo
     * reverses by moving the sticker back to 2; temporary moves are not recorded, but a new action
     * still clears redo first.
     */
    final override fun onStickerPositionChanged(oldPosition: Int, newPosition: Int, sticker: Sticker, isNewAction: Boolean, temporary: Boolean) {
        if (isNewAction)
            clearRedo()

        if (!temporary) {
            val element = sticker.toEditorElement()
            pushAction(StickerActionRecord(element, element, oldPosition, newPosition))
        }
    }

    /**
     * Saving runs on ioDispatcher in lifecycleScope, so it is tied to the activity's lifecycle.
     */
    fun <T: StickerViewEditorActivity> T.saveStickers(id: String, andDo: ((T, Boolean)->Unit)? = null) {
        launchOn(scope = lifecycleScope, dispatcher = ioDispatcher, block = saveStickersBlock(id, andDo))
    }

    /** The work of saveStickers: saves the stickers under [id], then hands the result to [andDo] on the main thread. */
    private fun <T : StickerViewEditorActivity> T.saveStickersBlock(id: String, andDo: ((T, Boolean) -> Unit)?): suspend kotlinx.coroutines.CoroutineScope.() -> Unit {
        // The block reaches the activity only through this WeakReference; when it has been
        // collected, or is not a T, andDo is skipped.
        val holder = WeakRefHolder<StickerViewEditorActivity>(java.lang.ref.WeakReference(this))
        @Suppress("UNCHECKED_CAST")
        val callback: (suspend (Boolean) -> Unit)? = if (andDo == null) null else { saved ->
            (holder.weakRef.get() as? T)?.let { andDo(it, saved) }
        }
        return { holder.saveStickers(id, callback) }
    }

  interface Callback {
    fun onAttach(activity: StickerViewEditorActivity)

    fun onDetach(activity: StickerViewEditorActivity)
  }

  /** A tap in the list of the selection's actions runs it on the action's element; reloading its cell shows the list again. */
  override fun handleElementAction(item: ElementAction) {
    super.handleElementAction(item)
    // A single action applies to the action's own element and is not global.
    handleElementAction(false, item, false, listOf(item.editorElement), ::onItemsChanged)
  }

  /**
   * Runs one element action on the selected sticker and its element. elements must not be empty,
   * since first() gives the element changed; reloadCell refreshes the action's cell. Returns false
   * when a picker cannot be shown, a drawable cannot be copied or a paywall blocks background
   * removal.
   */
  fun handleElementAction(isGlobal: Boolean, item: ElementAction, silentUpdate: Boolean, elements: List<EditorElement>, reloadCell: () -> Unit): Boolean {
    val element = elements.first()
    // Only text and drawable stickers count as selected; any other current sticker gives null, and
    // actions needing one then do nothing or, for Lock and Unlock, throw.
    val selectedSticker: Sticker? = when (stickerView.currentSticker) {
      is TextSticker -> stickerView.currentSticker as TextSticker
      is DrawableSticker -> stickerView.currentSticker as DrawableSticker
      else -> null
    }
    // select stores the snapshot in editorElement before the action changes anything, so
    // updateStickerSvg can record the change; global actions skip it.
    if (!isGlobal && selectedSticker != null)
      selectedSticker.select()

    when (item.type) {
      ElementActionType.Delete -> {
        stickerView.removeCurrentSticker()
      }
      ElementActionType.Duplicate -> {
        if (selectedSticker is TextSticker) {
          // The copy gets cloned settings, the same text, colour, size and alpha, and is only
          // shown once its typeface has loaded.
          val dest = TextSticker(
            selectedSticker.settings.clone(),
            selectedSticker.text,
            selectedSticker.textColor,
            selectedSticker.width,
            selectedSticker.height
          ).apply { alpha = selectedSticker.alpha }
          val usedFont = dest.settings.font
          Fonts.loadTypeface(this, usedFont.fontFamily, usedFont.style) { typeface ->
            applyTextTypeface(dest, selectedSticker, typeface)
          }
        } else if (selectedSticker is DrawableSticker) {
          // The copy gets new Media with the same addresses and a new Size object rather than the
          // original's.
          val media = Media(selectedSticker.media.type).apply {
            fileUrl = selectedSticker.media.fileUrl
            url = selectedSticker.media.url
            thumbUrl = selectedSticker.media.thumbUrl
            size = Size(selectedSticker.media.size.width, selectedSticker.media.size.height)
          }

          // SVG copies are rebuilt from the media and restyled like the original; other drawables
          // are copied from the original drawable through its constantState.
          if (selectedSticker.type == DrawableSticker.Type.SVG)
            addOrReplaceDrawableSticker(media, selectedSticker.type) { sticker, holder -> copyStickerStyle(sticker, selectedSticker, holder) }
          else {
            // newDrawable().mutate() gives the copy its own drawable state; a sticker without a
            // drawable or constant state ends the action with false. Crop rect and colour tags are
            // copied into new objects.
            val dest = DrawableSticker(
              selectedSticker.drawable?.constantState?.newDrawable(resources)?.mutate() ?: return false,
              media,
              selectedSticker.type
            ).apply {
              alpha = selectedSticker.alpha
              cropRect = selectedSticker.cropRect?.let(::Rect)
              stickerTags = selectedSticker.stickerTags?.map { DrawableSticker.StickerTag(it.index, it.color, it.opacity, it.strokeOpacity) }?.toMutableList()
            }
            dest.invalidate(this) { applyStickerChange(dest, selectedSticker) }
          }
        }
      }
      ElementActionType.BringToFront -> {
        // One index up, capped at the last index, e.g. 2 of 5 goes to 3 while 4 stays 4.
        stickerView.reorderSticker(selectedSticker, stickerView.getStickerIndex(selectedSticker))
      }
      ElementActionType.SendToBack -> {
        // One index down, floored at 0.
        stickerView.reorderSticker(selectedSticker, stickerView.getStickerIndexBelow(selectedSticker))
      }
      ElementActionType.SendToTop -> {
        // SendToTop moves to index 0 and SendToBottom to the last index.
        stickerView.reorderSticker(selectedSticker, 0)
      }
      ElementActionType.SendToBottom -> {
        stickerView.reorderSticker(selectedSticker, stickerView.stickerCount - 1)
      }
      ElementActionType.Lock -> {
        // !! assumes a selected sticker, so Lock and Unlock throw without one. Switching item.type
        // makes the same cell offer the opposite action after reloadCell.
        selectedSticker!!.locked = true
        element.locked = true
        item.type = ElementActionType.Unlock
        refreshSticker(selectedSticker)
        stickerView.invalidate()
        reloadCell()
      }
      ElementActionType.Unlock -> {
        selectedSticker!!.locked = false
        element.locked = false
        item.type = ElementActionType.Lock
        refreshSticker(selectedSticker)
        stickerView.invalidate()
        reloadCell()
      }
      ElementActionType.RemoveBackground -> {
        // Order of checks: company-linked accounts only get a message, accounts allowed background
        // removal proceed, and all others get the snackbar.
        when {
          isCompanyLinked -> {
            showMessage("Remove background in editor")
          }
          canRemoveBackground || isBackgroundRemovalUnlocked -> {
            if (selectedSticker is DrawableSticker) {
              // Only local files and assets are uploaded; paid media with purchase data shows the
              // paywall instead and ends the action with false.
              if (selectedSticker.media.type == Media.typeLocalUrl || selectedSticker.media.type == Media.typeAsset) {
                if (selectedSticker.media.paid && selectedSticker.media.purchaseJson != null) {
                  showRemoveBackgroundPaywall()
                  return false
                }

                val originalFilePath = selectedSticker.filePath
                val originalMediaId = selectedSticker.media.mediaId

                // The action is taken off the list while the work runs; handleUploadState puts it
                // back at this position if the upload fails. indexOf gives -1 when the item is not
                // shown, and remove then does nothing.
                val position = items.indexOf(item)
                remove(position)

                showSnackbarFromRes(R.string.this_may_take_a_while, color = resolveColor(R.color.gray_themed))
                // While the path stays in pendingRemovals, updateUploadProgress returns true and
                // the upload goes on.
                pendingRemovals.offer(originalFilePath)
                refreshEditor()

                // !! assumes that local and asset media always carry a file URL.
                val localUrl = selectedSticker.media.fileUrl!!

                lifecycleScope.uploadFileToS3OrDefault(File(localUrl), "image", "original", progress = { fraction ->
                  updateUploadProgress(originalFilePath, originalMediaId, fraction)
                }) { upload, newUrl, defaultUrl, success ->
                  handleUploadState(selectedSticker, position, item, originalFilePath, originalMediaId, upload, newUrl, defaultUrl, success)
                }
              }
            }
          }
          else -> {
            showSnackbarWithAction("Remove background in video editor", inEditor = true, elementId = item.editorElement.id)
          }
        }
      }
      ElementActionType.Crop -> {
        if (selectedSticker is DrawableSticker) {
          lifecycleScope.launchSuspend {
            // The crop intent is built on ioDispatcher; request code 203 is the one
            // onActivityResult treats as a crop result.
            val intent = withContext(ioDispatcher) {
              createCropIntent(selectedSticker, item)
            }
            if (intent != null)
              startActivityForResult(intent, 203)
          }
        }
      }
      ElementActionType.ReplaceImage -> {
        // ReplaceImage serves image stickers and ReplaceElement every other selection, both only
        // for single selections.
        if (!isGlobal && (selectedSticker as? DrawableSticker)?.type == DrawableSticker.Type.IMAGE)
          image(element.id, false, silentUpdate)
      }
      ElementActionType.ReplaceElement -> {
        if (!isGlobal && (selectedSticker as? DrawableSticker)?.type != DrawableSticker.Type.IMAGE)
          replaceElement(element, silentUpdate)
      }
      ElementActionType.EditText -> {
        text(element)
      }
      ElementActionType.ReplaceText -> {
        // pendingElement tells the text picker which element's text to replace; replaceText(true)
        // also makes it the edited element.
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
          val usedFont = item.editorElement.textSettings!!.font
          // Asks the family for the same weight and width with the slant flipped, e.g. an upright
          // 400 asks for an italic 400; null means no such face exists.
          val fontName = usedFont.fontFamily.styleFor(
            usedFont.style.weightOf(),
            !usedFont.style.isUpright,
            usedFont.width
          )
          if (fontName == null)
            showToastRes(R.string.this_font_does_not_have_an_italic_font_face)
          else
            applyTextColor(element, this, usedFont, item, selectedSticker, reloadCell, fontName)
        }
      }
      ElementActionType.Bold -> {
        if (selectedSticker is TextSticker) {
          val usedFont = item.editorElement.textSettings!!.font

          // Bold toggles the weight: a bold font asks for the closest 400 face, any other for 700,
          // keeping slant and width; a family with no bold face for that slant and width only
          // shows a toast.
          if (usedFont.fontFamily.getBoldStylesWhere(!usedFont.style.isUpright, usedFont.width).isEmpty())
            showToastRes(R.string.this_font_does_not_have_a_bold_font_face)
          else
            applyTextFont(
              element, this, usedFont, item, selectedSticker, reloadCell,
              usedFont.fontFamily.closestStyleFor(
                if (usedFont.isBold) 400 else 700,
                usedFont.style.isItalicStyle,
                width = usedFont.width
              )
            )
        }
      }
      ElementActionType.Underline -> {
        if (selectedSticker is TextSticker) {
          // Underline here and bullet points below toggle on the sticker first and the element
          // copies the sticker's value, so both hold the same flag.
          selectedSticker.settings.underline = !selectedSticker.settings.underline
          item.editorElement.textSettings?.underline = selectedSticker.settings.underline
          selectedSticker.updateLayout()
          refreshSticker(selectedSticker)
          stickerView.invalidate()
          reloadCell()
        }
      }
      ElementActionType.BulletPoints -> {
        if (selectedSticker is TextSticker) {
          selectedSticker.settings.bulletPoints = !selectedSticker.settings.bulletPoints
          item.editorElement.textSettings?.bulletPoints = selectedSticker.settings.bulletPoints
          selectedSticker.updateLayout()
          refreshSticker(selectedSticker)
          stickerView.invalidate()
          reloadCell()
        }
      }
      ElementActionType.TextAlignmentLeft -> {
        if (selectedSticker is TextSticker) {
          // The three alignment actions write the same alignment to sticker and element, relayout,
          // record the change and refresh the cell.
          selectedSticker.settings.alignment = TextSettings.Alignment.left
          item.editorElement.textSettings!!.alignment = TextSettings.Alignment.left
          selectedSticker.updateLayout()
          refreshSticker(selectedSticker)
          stickerView.invalidate()
          reloadCell()
        }
      }
      ElementActionType.TextAlignmentCenter -> {
        if (selectedSticker is TextSticker) {
          selectedSticker.settings.alignment = TextSettings.Alignment.center
          item.editorElement.textSettings!!.alignment = TextSettings.Alignment.center
          selectedSticker.updateLayout()
          refreshSticker(selectedSticker)
          stickerView.invalidate()
          reloadCell()
        }
      }
      ElementActionType.TextAlignmentRight -> {
        if (selectedSticker is TextSticker) {
          selectedSticker.settings.alignment = TextSettings.Alignment.right
          item.editorElement.textSettings!!.alignment = TextSettings.Alignment.right
          selectedSticker.updateLayout()
          refreshSticker(selectedSticker)
          stickerView.invalidate()
          reloadCell()
        }
      }
      ElementActionType.FlipHorizontal -> {
        // The element flag always flips, while the canvas sticker flips only for a single
        // selection; this code passes 1 for horizontal and 2 for vertical.
        item.editorElement.flippedHorizontally = !item.editorElement.flippedHorizontally
        reloadCell()

        if (!isGlobal && selectedSticker != null) {
          stickerView.flipSticker(selectedSticker, 1)
          refreshSticker(selectedSticker)
          stickerView.invalidate()
        }
      }
      ElementActionType.FlipVertical -> {
        item.editorElement.flippedVertically = !item.editorElement.flippedVertically
        reloadCell()

        if (!isGlobal && selectedSticker != null) {
          stickerView.flipSticker(selectedSticker, 2)
          refreshSticker(selectedSticker)
          stickerView.invalidate()
        }
      }
      ElementActionType.RotateLeft -> {
        // Global rotation steps by 90 degrees, single by 15, and the result wraps into 0..359,
        // e.g. 10 minus 15 gives -5, stored as 355.
        item.editorElement.rotation -= if (isGlobal) 90 else 15
        if (item.editorElement.rotation < 0)
          item.editorElement.rotation += 360
        reloadCell()

        if (!isGlobal && selectedSticker != null) {
          // The canvas sticker turns by -15 degrees, and element.rotation then takes the sticker's
          // resulting rotation.
          stickerView.rotateSticker(-15f)
          element.rotation = selectedSticker.rotation
          refreshSticker(selectedSticker)
          stickerView.invalidate()
        }
      }
      ElementActionType.RotateRight -> {
        // Example: 350 plus 15 gives 365, stored as 5.
        item.editorElement.rotation += if (isGlobal) 90 else 15
        if (item.editorElement.rotation >= 360)
          item.editorElement.rotation -= 360
        reloadCell()

        if (!isGlobal && selectedSticker != null) {
          stickerView.rotateSticker(15f)
          element.rotation = selectedSticker.rotation
          refreshSticker(selectedSticker)
          stickerView.invalidate()
        }
      }
      ElementActionType.RotateClear -> {
        item.editorElement.rotation = 0f
        reloadCell()

        if (!isGlobal && selectedSticker != null) {
          // Rotating by minus the current rotation brings the sticker back to 0.
          stickerView.rotateSticker(-selectedSticker.rotation)
          element.rotation = 0f
          refreshSticker(selectedSticker)
          stickerView.invalidate()
        }
      }
      ElementActionType.Opacity -> {
        // inflatePicker gives null in editors without a picker area, which ends the action with
        // false.
        val view = inflatePicker(R.layout.editor_opacity_picker, silentUpdate) ?: return false
        val etOpacity = view.findViewById<TextView>(R.id.etOpacity)
        editor.secondaryPicker.textField.opacity.set(etOpacity)

        // inflatePicker may reuse the same text field, so watchers from earlier bindings are
        // removed first and no longer react to it.
        opacityWatchers.forEach { etOpacity.removeTextChangedListener(it) }
        opacityWatchers.apply {
          clear()
          // Shown in percent, e.g. opacity 0.4 starts the picker at 40; applyOpacity divides by
          // 100 again. !! assumes bindFloatPicker returned a watcher.
          add(
            view.findViewById<SeekBar>(R.id.sbOpacity).bindFloatPicker(
              etOpacity,
              0,
              getIntegerRes(R.integer.opacity_max),
              current = 100f * element.opacity,
              contentDescription = editor.secondaryPicker.slider.opacity.key
            ) { opacity, silentUpdate ->
              applyOpacity(isGlobal, selectedSticker, element, reloadCell, opacity, silentUpdate)
            }!!
          )
        }
      }
      ElementActionType.FontSize -> {
        if (selectedSticker is TextSticker) {
          pendingElement = element
          // pendingElement is the element notifyTextSizeChanged writes the size to.
          val view = inflatePicker(R.layout.editor_text_size_picker, silentUpdate) ?: return false
          val etTextSize = view.findViewById<TextView>(R.id.etTextSize)
          editor.secondaryPicker.textField.textSize.set(etTextSize)

          opacityWatchers.forEach { etTextSize.removeTextChangedListener(it) }
          opacityWatchers.apply {
            clear()
            val sbTextSize = view.findViewById<SeekBar>(R.id.sbTextSize)
            val maxTextSize = getIntegerRes(R.integer.text_size_max)
            val textSettings = element.textSettings!!
            // The picker shows the on-screen size, sticker scale × stored size ÷ viewScale, e.g.
            // scale 2, size 30 and viewScale 0.5 show 120; notifyTextSizeChanged inverts this.
            add(
              sbTextSize.bindFloatPicker(
                etTextSize,
                1,
                maxTextSize,
                999,
                selectedSticker.getScale() * textSettings.size / viewScale,
                contentDescription = editor.secondaryPicker.slider.textSize.key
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

          // Both fields share one watcher list, so every old watcher is removed from both.
          opacityWatchers.forEach {
            etLineSpacing.removeTextChangedListener(it)
            etLetterSpacing.removeTextChangedListener(it)
          }
          opacityWatchers.clear()

          // Paragraph spacing, word spacing and indent are hidden; line and letter spacing only when offered
          (view.findViewById<SeekBar>(R.id.sbParagraphSpacing).parent as View).visibility = View.GONE

          // Line and letter spacing are bound only when the action lists them as children,
          // otherwise their rows are hidden; line spacing starts at -10 and letter spacing at -5,
          // both up to their resource maximums.
          if (item.children.any { it.type == ElementActionType.LineSpacing }) {
            opacityWatchers.add(
              view.findViewById<SeekBar>(R.id.sbLineSpacing).bindFloatPicker(
                etLineSpacing,
                -10,
                getIntegerRes(R.integer.line_spacing_max),
                300,
                textSettings.lineSpacing,
                contentDescription = editor.secondaryPicker.slider.lineSpacing.key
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
                contentDescription = editor.secondaryPicker.slider.letterSpacing.key
              ) { letterSpacing, silentUpdate ->
                applyLetterSpacing(element, selectedSticker, this, letterSpacing, !silentUpdate)
              }!!
            )
          } else {
            (view.findViewById<SeekBar>(R.id.sbLetterSpacing).parent as View).visibility = View.GONE
          }

          (view.findViewById<SeekBar>(R.id.sbIndent).parent as View).visibility = View.GONE
        }
      }
      ElementActionType.TextColor,
      ElementActionType.FillColor -> {
        // The picked colour comes back through colorPickerCallback in onActivityResult; with no
        // sticker only the element changes.
        showColorPicker(element.fillColor, element.type, null, silentUpdate) {
          applyFillColor(selectedSticker, element, it, reloadCell)
        }
      }
      ElementActionType.VectorFillColor -> {
        if (selectedSticker is DrawableSticker) {
          // sameActionIndex selects the colour group of the vector to edit, as an index into
          // stickerTags.
          val secondaryIndex = item.sameActionIndex
          showColorPicker(element.fillColor, element.type, null, silentUpdate) {
            applyFillColorToGroup(selectedSticker, element, reloadCell, secondaryIndex, it)
          }
        }
      }
      ElementActionType.StrokeColor -> {
        if (selectedSticker is DrawableSticker) {
          showColorPicker(element.strokeColor, element.type, null, silentUpdate) {
            applyStrokeColor(selectedSticker, element, this, reloadCell, it)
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
          // Width picker from 0 to the resource maximum; only SVG stickers record the new width.
          opacityWatchers.add(
            view.findViewById<SeekBar>(R.id.sbStrokeWidth).bindFloatPicker(
              etStrokeWidth,
              0,
              getIntegerRes(R.integer.stroke_width_max),
              current = element.strokeWidth,
              contentDescription = editor.secondaryPicker.slider.strokeWidth.key
            ) { strokeWidth, silentUpdate ->
              applyStrokeWidth(selectedSticker, element, this, reloadCell, strokeWidth, selectedSticker.type == DrawableSticker.Type.SVG)
            }!!
          )

          val strokeStyles = EditorActivity.DashArrayAdapter.dashArrays
          val sStrokeType = view.findViewById<Spinner>(R.id.sStrokeType)
          editor.secondaryPicker.dropDown.stroke.set(sStrokeType)
          sStrokeType.adapter = EditorActivity.DashArrayAdapter(this, strokeStyles)
          // The dash style spinner applies its choice through its own listener on the same sticker
          // and element.
          sStrokeType.onItemSelectedListener = StickerDashArrayItemSelectedListener(strokeStyles, selectedSticker, this, reloadCell, element)
        }
      }
      else -> {}
    }
    // Reached by every action that did not end early, including types not listed above.
    return true
  }

  final override val isStickerEditingEnabled: Boolean = false

  fun editorElementOf(sticker: Sticker): EditorElement = sticker.toEditorElement()

  override fun onStickerEditStart() { }

  override fun onStickerEditEnd() { }

  /**
   * Selecting on the canvas selects the sticker's element through selectableEditorElement.
   */
  final override fun onStickerSelected(sticker: Sticker) {
    selectElement(sticker.selectableEditorElement)
  }

  /**
   * Treats the sticker as removed: one still loading only completes its download, any other is
   * recorded as (element, null, position, -1) so undo puts it back at position; its element is
   * dropped by id either way and the selection refreshed.
   */
  final override fun onStickerActionRecorded(position: Int, sticker: Sticker, isNewAction: Boolean, temporary: Boolean) {
    if (isNewAction)
      clearRedo()

    if (mediaCache.remove(sticker.id) != null)
      completeStickerDownload(sticker.id)
    else if (!temporary)
      pushAction(StickerActionRecord(sticker.toEditorElement(), null, position, -1))

    elements.removeAll { matchesStickerElement(sticker, it) }

    refreshSelection()
  }

  /**
   * Returns null without calling super when element is null; otherwise the current sticker takes a
   * fresh snapshot after the selection.
   */
  final override fun onElementSelected(element: EditorElement?, delayTextEditor: Boolean) = element?.run {
    super.onElementSelected(element, delayTextEditor)

    stickerView?.currentSticker?.let { it.setEditingSticker() }
  }

  /**
   * After the base refresh the canvas selection is cleared as well.
   */
  final override fun refreshSelection() {
    super.refreshSelection()

    clearCurrentSticker()
  }

  /**
   * Redraws only when a sticker was actually selected.
   */
  fun clearCurrentSticker() {
    if (stickerView.currentSticker != null) {
      stickerView.currentSticker = null
      stickerView.invalidate()
    }
  }

  override fun onStickerEditRequested(sticker: Sticker) {
    sticker.setEditingSticker()
  }

  /**
   * Builds a drawable sticker from media in the background, then on the main thread replaces
   * stickerToReplace or adds it as a new sticker. modify can restyle it first, and false stops
   * before it is shown. recordReplace is passed to stickerView.replace, and ignoreCache forces a
   * new download.
   */
  fun addOrReplaceDrawableSticker(
    media: Media,
    type: DrawableSticker.Type,
    ignoreCache: Boolean = false,
    stickerToReplace: DrawableSticker? = null,
    recordReplace: Boolean = true,
    modify: suspend (DrawableSticker, WeakRefHolder<StickerViewEditorActivity>) -> Boolean = { _, _ -> true }
  ) {
    // The media stays cached under this key until the sticker's download completes
    var key = stickerToReplace?.id ?: (media.url ?: media.fileUrl ?: media.svgString ?: media.toString())

    // Example: new media with url x.png and no sticker to replace is cached as x.png, and the new
    // sticker later takes x.png as its id; media with no url, fileUrl or svgString falls back to
    // its toString.
    mediaCache[key] = media

    if (stickerToReplace != null)
      stickerView.invalidate()

    showLoading()
    launchAsync(context = backgroundDispatcher, scope = lifecycleScope) {
      val drawableSticker = createDrawableSticker(media, type, ignoreCache)
      // A failed load drops the cache entry on the main thread, hides progress and shows a toast.
      if (drawableSticker == null) {
        withContext(kotlinx.coroutines.Dispatchers.Main) {
          mediaCache.remove(key)
          hideProgress()
          showToastRes(R.string.failed_to_load_image)
        }
        return@launchAsync
      }

      if (!modify(drawableSticker, this))
        return@launchAsync

      withContext(kotlinx.coroutines.Dispatchers.Main) {
        if (stickerToReplace != null)
          stickerView.replace(stickerToReplace, drawableSticker, recordReplace)
        else {
          // The sticker keeps the cache key as its id, so its download is completed once it is added.
          drawableSticker.id = key
          stickerView.addSticker(drawableSticker)
        }
      }
    }
  }

  fun onEditorRefresh() {
    refreshSelection()
  }

  /**
   * Loads the SVG for downloadId from file when both fileUrl and file exist, otherwise from
   * media.url, and hands it to addOrReplaceSvgStickerFromString. The result is dropped when
   * mediaCache no longer maps downloadId to media equal to this one, e.g. after delete cleared the
   * cache. Failures hide the progress of downloadId.
   */
  suspend fun addOrReplaceExternalSvgSticker(media: Media, type: DrawableSticker.Type, downloadId: String, stickerToReplace: DrawableSticker?, file: File?, modify: suspend (DrawableSticker, WeakRefHolder<StickerViewEditorActivity>) -> Boolean, recordReplace: Boolean) {
    if (media.fileUrl == null || file == null) {
      // No local file, so fetch the SVG from its URL
      val svg = withContext(ioDispatcher) { runCatching { java.net.URL(media.url!!).readText() }.getOrNull() }

      // media.url!! assumes a URL when there is no local file; a missing URL or a failed read both
      // become null through runCatching and only hide the progress.
      if (svg == null) {
        withContext(dispatcher) { externalSvgStickerHideProgress(downloadId) }
        return
      }

      if (mediaCache[downloadId] == media)
        addOrReplaceSvgStickerFromString(svg, media, type, stickerToReplace, downloadId, modify, recordReplace)
    } else {
      val error = try {
        val svg = FileInputStream(file).readString()
        if (mediaCache[downloadId] == media) {
          withContext(dispatcher) {
            addOrReplaceSvgStickerFromString(
              svg,
              media,
              type,
              stickerToReplace,
              downloadId,
              modify,
              recordReplace
            )
          }
        }
        null
      } catch (t: Throwable) {
        if (t is CancellationException) throw t
        logThrowable(6, t)
        t
      }
      if (error != null) {
        withContext(dispatcher) { externalSvgStickerHideProgress(downloadId) }
      }
    }
  }

    // Stickers whose content is still being downloaded, keyed by sticker id
    val stickerDownloads: MutableMap<String, Media> = ConcurrentHashMap()

    /**
     * Removes Layers and Group always, LayerOrderAll when the selection has as many elements as
     * the canvas has stickers, and RemoveBackground and Unlock while loading, while a selected
     * element still downloads, or when a selected element's mediaId belongs to URL-backed media on
     * the canvas.
     */
    override fun elementActions(userSelectedElement: Boolean, editorElements: List<EditorElement>): List<ElementAction> {
        val actions = super.elementActions(userSelectedElement, editorElements)
            .toMutableList()

        val s = mutableListOf(ElementActionType.Layers, ElementActionType.Group)

        if (stickerView.stickerCount == editorElements.size)
            s += ElementActionType.LayerOrderAll

        if (isLoading || editorElements.map { it.id }.intersect(stickerDownloads.keys).isNotEmpty() ||
            editorElements.mapNotNull { it.mediaId }.intersect(stickerMedia().mapNotNull { it.mediaId }.toSet()).isNotEmpty()
        ) {
            s += ElementActionType.RemoveBackground
            s += ElementActionType.Unlock
        }

        actions.removeAll { it.type in s }

        return actions
    }

    /**
     * Builds media from a picked address: addresses for which startsWithHttp holds become online
     * media with the address as thumbnail, anything else an asset read as a file. An empty
     * extension counts as none. SVGs, known by extension or a .svg ending in any case, go through
     * the colour dialog.
     */
    fun addMediaFromUri(uri: String, extension: String?) {
        val m = Media(
            if (uri.startsWithHttp) Media.typeOnlineUrl
            else Media.typeAsset
        )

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

    /**
     * Prepares media to load as a vector: an online address is forced to end in .svg, with the
     * .png of the same name as default thumbnail, e.g. a/b.png gives url a/b.svg and thumbnail
     * a/b.png; local media moves its address to fileUrl and clears url and thumbUrl, so
     * createDrawableSticker reads the file.
     */
    fun addSvgMedia(m: Media) {
        if (m.url?.startsWithHttp == true) {
            m.url = m.url!!.replaceAfterLast('.', "svg")

            if (m.thumbUrl == null)
                m.thumbUrl = m.url!!.replaceAfterLast('.', "png")
        } else {
            if (m.fileUrl == null)
                m.fileUrl = m.url

            m.url = null
            m.thumbUrl = null
        }

        addOrReplaceDrawableSticker(m, type = DrawableSticker.Type.SVG)
    }

    /**
     * Launches, in lifecycleScope on a dispatcher from createDispatcher, the overload of the same
     * name that takes the activity as an argument; every parameter is passed through.
     */
    fun addOrReplaceSvgStickerFromString(
        rawSvg: String,
        media: Media,
        type: DrawableSticker.Type = DrawableSticker.Type.SVG,
        stickerToReplace: DrawableSticker? = null,
        downloadId: String? = null,
        modify: suspend (DrawableSticker, AsyncContext<StickerViewEditorActivity>) -> Boolean = { _, _ -> true },
        recordReplace: Boolean = true
    ) {
        val dispatcher = createDispatcher()
        launchWithDispatcher(scope = lifecycleScope, dispatcher = dispatcher) {
            this.addOrReplaceSvgStickerFromString(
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

    /**
     * select takes the snapshot before onStickerSelected shows the element's actions.
     */
    final override fun onStickerTapped(sticker: Sticker) {
        sticker.select()
        onStickerSelected(sticker)
    }

    /**
     * Long press adds the sticker's element to the multi-selection, or takes it out.
     */
    final override fun onStickerLongPressed(sticker: Sticker) {
        toggleSticker(sticker.selectableEditorElement, true)
    }

    override fun undo() = onUndo()

    override fun redo() = onRedo()

    fun onUndo() {
        // This only runs when there are no pending changes. It moves the action from undoStack to
        // redoStack and calls undo, and the button states are computed from the stacks after the pop.
        if (!hasChanges && undoStack.isNotEmpty()) {
            val action = undoStack.pop()

            redoStack.push(action)

            topBarActions.update { items ->
                items.map { item ->
                    when (item.type) {
                        EditorTopBarActionType.UNDO -> item.copy(enabled = undoStack.isNotEmpty())
                        EditorTopBarActionType.REDO -> item.copy(enabled = true)
                        else -> item
                    }
                }
            }

            delay(300L)
            action.undo(this)
        }
    }

    fun onRedo() {
        if (!hasChanges && redoStack.isNotEmpty()) {
            // The popped action is moved back onto undoStack before it is redone, and the current
            // sticker is cleared first.
            val action = redoStack.pop()

            undoStack.push(action)

            topBarActions.update { items ->
                items.map { item ->
                    when (item.type) {
                        EditorTopBarActionType.UNDO -> item.copy(enabled = true)
                        EditorTopBarActionType.REDO -> item.copy(enabled = redoStack.isNotEmpty())
                        else -> item
                    }
                }
            }

            delay(300L)
            clearCurrentSticker()
            action.redo(this)
        }
    }

    /**
     * Asks whether the SVG should stay editable. nonVectorUrl is the thumbnail for paid media,
     * else the first of url and thumbUrl not ending in .svg, e.g. url a.svg and thumbnail a.png
     * give a.png; a null address never counts. It only fills a missing thumbnail.
     */
    private fun showSvgColorDialog(m: Media) {
        val nonVectorUrl =
            if (m.paid)
                m.thumbUrl
            else when {
                m.url?.endsWith(".svg", ignoreCase = true) == false -> m.url
                m.thumbUrl?.endsWith(".svg", ignoreCase = true) == false -> m.thumbUrl
                else -> null
            }

        if (m.thumbUrl == null)
            m.thumbUrl = nonVectorUrl

        // Follows the checkbox; OK adds the media as a vector when checked and as a plain element
        // otherwise.
        var dontShowAgain = false

        showCheckBoxDialog(
            R.string.i_want_to_be_able_to_change_colors_etc,
            R.string.want_to_change_any_colors_q,
            R.string.if_not_tap_ok_to_add_the_sticker_as_an_image_etc,
            dontShowAgain,
            { _ ->
                okButton {
                    if (dontShowAgain) addSvgMedia(m)
                    else addOrReplaceDrawableSticker(m, type = DrawableSticker.Type.ELEMENT)
                }
            },
            { dontShowAgain = it }
        )
    }

    /**
     * Shows progress only while nothing is downloading and no request is pending.
     */
    fun showProgress(andIndeterminate: Boolean) {
        if (stickerDownloads.isEmpty() && pendingRequests.isEmpty())
            super.showProgress(null, null, andIndeterminate)
    }

    final override val width: Int
        get() = stickerView.width

    final override val height: Int
        get() = stickerView.height

    /**
     * Opens the licence payment screen for the URL-backed drawable media on the canvas, passed as
     * JSON in argLicenseables with buyTextId as the screen's id; with no such media nothing opens
     * and the result is false.
     */
    fun openMediaLicensePayment(buyTextId: Int): Boolean {
        val list = stickerMedia()

        if (list.isNotEmpty()) {
            refreshSelection()

            val fragment = Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT.create()
            fragment.withArgs("argLicenseables" to gson.toJson(list, object : TypeToken<List<Media>>() {}.type))
            fragment.withId(buyTextId.toLong())
            showScreen(fragment, addToBackStack = true)
            BusEvent("cmdToggleNestedScrollingLock", flag = true).postDelayed(200L)

            return true
        } else {
            return false
        }
    }

    /**
     * The top bar changes only when there was something to clear.
     */
    fun clearRedo() {
        if (redoStack.isNotEmpty()) {
            redoStack.clear()

            topBarActions.update { items ->
                items.map { item ->
                    when (item.type) {
                        EditorTopBarActionType.REDO -> item.copy(enabled = false)
                        else -> item
                    }
                }
            }
        }
    }

    /**
     * Marks downloadId as done; when it was the last download, progress is hidden, and isLoading
     * is cleared if no URL-backed media is left on the canvas.
     */
    fun completeStickerDownload(downloadId: String) {
        stickerDownloads.remove(downloadId)

        launchWithDispatcher(scope = lifecycleScope) { this.completeStickerDownload() }

        if (stickerDownloads.isEmpty()) {
            hideProgress()

            if (isLoading && stickerMedia().isEmpty())
                isLoading = false
        }
    }

    /**
     * A sticker is busy while it is processing or while its id is still among the downloads.
     */
    override fun isStickerBusy(sticker: Sticker): Boolean =
        sticker.processing || stickerDownloads.containsKey(sticker.id)

    // Finds the first color attribute used in the block and pairs it with its matching opacity attribute
    fun findColorAttribute(block: String, blockStart: String, attrStart: Char, attrEnd: Char): Pair<String, String> {
        // The first name in colorProperties found after attrStart, e.g. ' fill=', or right after
        // the block opener, e.g. style='fill:, wins; with none found the name is color.
        // colorProperties is lateinit, so reading it before it is set throws
        // UninitializedPropertyAccessException.
        val colorName: String = colorProperties.find { block.contains(attrStart + it + attrEnd) || block.contains(blockStart + it + attrEnd) }
            ?: "color"

        // flood-color, fill and stop-color pair with their own opacity attribute; every other
        // name, including the color fallback, pairs with opacity.
        val color =
            when (colorName) {
                "flood-color" -> "flood-opacity"
                "fill" -> "fill-opacity"
                "stop-color" -> "stop-opacity"
                else -> "opacity"
            }

        return colorName to color
    }

    /**
     * Layout of extra controls that onCreate inserts; 0, the default, means none, and only
     * subclasses can change it.
     */
    open var extraContainerId: Int = 0
        protected set

    /**
     * Back press order: the base class first; then, with no back stack, an open panel or overlay
     * is closed, a selection is cleared, or, while media is still loading, a dialog asks before
     * finishing. false leaves the press to the system.
     */
    override fun consumeBackPress(): Boolean {
        if (!super.consumeBackPress()) {
            if (supportFragmentManager.backStackEntryCount <= 0) {
                if (hideOpenPanel() || hideOpenOverlay())
                    return true

                if (deselectElement(false)) {
                    refreshSelection()
                    return true
                }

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
        // Example: originalWidth 1000 and canvas height 500 give scale 0.5; with no originalWidth
        // the height itself is used and scale is 1.
        val originalWidth = originalWidth ?: height

        scale = height / originalWidth.toFloat()

        var fontSize = 0f

        (stickerView.currentSticker as? TextSticker)?.let {
            val fontSizeVwC = it.settings.size

            // On-screen size of the current text, by the same formula as the size picker; 0 is
            // posted when no text sticker is selected.
            fontSize = fontSizeVwC * it.getScale() / viewScale
        }

        BusEvent("cmdTextSizeScaleChanged", progress = fontSize).post()
    }

    // endregion

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (requestCode == requestColorPicker) {
            // The callback is cleared before it runs, so one result reaches only the picker that
            // asked; a cancel or a result without item calls nothing.
            val callback = colorPickerCallback
            colorPickerCallback = null
            if (resultCode == Activity.RESULT_OK && intent != null && intent.hasExtra("item"))
                callback?.invoke(intent.getIntExtra("item", Color.TRANSPARENT))
        }

        // Result of the crop screen
        if (requestCode == 203 && resultCode == Activity.RESULT_OK) {
            val cropResult = CropImageActivity.getActivityResult(intent) ?: return
            val cropRect = cropResult.cropRect ?: return
            val originalBounds = cropResult.wholeImageRect ?: return
            val sticker = stickerView.currentSticker as? DrawableSticker ?: return
            val crop = elementActions.firstOrNull { it.type == ElementActionType.Crop } ?: return

            val originalWidth = sticker.media.size.width
            val originalHeight = sticker.media.size.height
            // Example: a crop made on a 500-pixel-wide preview of a 2000-pixel-wide image gives
            // xScale 4, so a left edge of 100 becomes 400.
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

            // Snapshot before the crop changes the sticker.
            sticker.setEditingSticker()

            // A crop equal to the whole image, e.g. 2000 × 1500 on a 2000 × 1500 image, clears the
            // crop instead.
            sticker.cropRect = if (cropRect.width() == originalWidth.roundToInt() && cropRect.height() == originalHeight.roundToInt())
                null // No need to crop if the crop covers the whole image
            else
                cropRect

            // The crop action's element mirrors the crop, creating its RectF on first use; no crop
            // sets it to null.
            if (sticker.cropRect != null) {
                if (crop.editorElement.cropArea == null)
                    crop.editorElement.cropArea = RectF()

                crop.editorElement.cropArea!!.set(sticker.cropRect!!)
            } else {
                crop.editorElement.cropArea = null
            }

            // The crop action's indicator is recomputed and its cell refreshed; the sticker is
            // recorded and redrawn in the callback of its invalidate.
            crop.indicatorColor = crop.computeIndicatorColor(this)

            refreshElementAction(crop)

            sticker.invalidate(this) {
                refreshSticker(sticker)
                stickerView.invalidate()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        prepareForCreate()

        super.onCreate(savedInstanceState)

        // The first child of the content container is emptied and refilled with layoutResId, and
        // the toolbar, fetched before the clearing, is added back after it. !! assumes the base
        // class provides a content container.
        val editorView = contentContainer()!!.getChildAt(0) as ViewGroup
        val editorToolbar = toolbar()
        editorView.removeAllViews()

        editorView.inflateLayout(layoutResId, true)

        editorToolbar?.let { editorView.addView(it) }

        // When a subclass sets extraContainerId, the extra view goes into controlsContainer before
        // extraInsertionAnchor, and viewAboveExtra is placed above it, so viewAboveExtra must
        // exist with RelativeLayout parameters.
        extraContainerId.takeIf { it != 0 }?.let { id ->
            val c = controlsContainer()

            c?.run {
                val extra = inflateView(id)

                (viewAboveExtra()?.layoutParams as RelativeLayout.LayoutParams).setAboveIdRule(extra.id)

                addView(extra, indexOfChild(extraInsertionAnchor()))
            }
        }

        // From here on the canvas reports its events to this activity.
        stickerView.setOnStickerOperationListener(this)

        // Prepares the view for the Sharp SVG drawables used by vector stickers.
        com.pixplicity.sharp.SharpDrawable.prepareView(stickerView)
    }

    override fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdElementSelected" -> {
                // A selected element needs a project, created on demand.
                if (project == null)
                    createProject()

                val element = event.data as EditorElement

                when (element.type) {
                    ElementType.sticker -> {
                        // Library stickers become online media carrying the element's licence
                        // data, addresses, inline SVG and size; element.size!! assumes every
                        // sticker element has a size.
                        val media = Media(Media.typeOnlineUrl)
                        media.copyLicenseDataFrom(element)
                        media.url = element.url
                        media.thumbUrl = element.thumbUrl
                        media.svgString = element.svgString
                        media.size = element.size!!.let { Size(it.width, it.height) }

                        // Inline SVG is used directly; an .svg address or a vector element loads
                        // as a vector at once when cleanIcon is set and otherwise asks first;
                        // anything else is added as a bitmap element.
                        if (media.svgString != null) {
                            addOrReplaceSvgStickerFromString(media.svgString!!, media)
                        } else {
                            val url = element.url
                            if (url?.endsWith(".svg", true) == true || element.isVector) {
                                if (element.cleanIcon)
                                    addSvgMedia(media)
                                else
                                    showSvgColorDialog(media)
                            } else {
                                addOrReplaceDrawableSticker(media, DrawableSticker.Type.ELEMENT)
                            }
                        }
                    }
                    ElementType.shape -> {
                        val media = Media(Media.typeAsset)
                        media.svgString = element.svgString
                        media.size = element.size!!.let { Size(it.width, it.height) }
                        // Shapes always load as vectors and take the element's colours, stroke and
                        // opacity before they are shown.
                        addOrReplaceDrawableSticker(media, DrawableSticker.Type.SVG) { sticker, _ ->
                            sticker.applyStyle(element)
                        }
                    }
                    ElementType.text -> {
                        // While a text element is being edited, picking a text only replaces its
                        // text, and flag true makes the cmdTextChanged handler record it.
                        if (editingElement != null && element.text != null) {
                            editingText = element.text!!
                            BusEvent("cmdTextChanged", element.text, flag = true).post()
                        } else {
                            // StandardText.valueOf throws IllegalArgumentException when the id is
                            // not one of its names. New text uses the first editor font family at
                            // weight 400, upright, where !! assumes that face exists, and is added
                            // once its typeface has loaded.
                            val sizePx = spToPixels(StandardText.valueOf(element.id).textSize)
                            val fontFamily = EditorFonts.families.first()
                            val fontSpec = FontSettings(fontFamily, fontFamily.styleFor(400, false)!!)
                            val settings = TextSettings(fontSpec, sizePx)
                            val sticker = TextSticker(
                                settings,
                                element.text ?: getStringRes(R.string.double_tap_on_text_to_edit)
                            )

                            Fonts.loadTypeface(this@StickerViewEditorActivity, fontSpec.fontFamily, fontSpec.displayName) { typeface ->
                                sticker.typeface = typeface
                                sticker.updateLayout()

                                stickerView.addSticker(sticker)
                            }
                        }
                    }
                    else -> {}
                }
            }

            "cmdOnLicensedPing" -> {
                // Only the ping addressed to this activity, by hashCode in count, sets isLoading
                // and is handled.
                if (event.count == hashCode()) {
                    isLoading = true
                    super.onEventMainThread(event)
                }
            }

            "cmdOnLicensed" -> {
                val toApply = event.data as List<Licenseable>
                val assetsByLicense = event.extra as Map<String, Set<BrandKitElement>>

                // For each licensed item the first logo or icon asset is used, else the first of
                // any kind; getValue throws NoSuchElementException when the map has no entry for
                // the licence. Each drawable sticker with that licence is replaced by the asset's
                // media with recordReplace false, keeping its type unless the asset is a logo or
                // icon with logoType 1.
                toApply.forEach { item ->
                    val assetsPayloads = assetsByLicense.getValue(item.licenseId)
                    val asset: BrandKitElement? =
                        assetsPayloads.firstOrNull { it is BrandKitLogoOrIcon } ?: assetsPayloads.firstOrNull()
                    if (asset == null) {
                        val ex = Exception("License ${item.purchaseJson} returned invalid assets: ${assetsPayloads.joinToString(", ")}")
                        error(ex)
                        handleError(ex)
                    } else {
                        stickerView.stickers.asSequence()
                            .filter { it.licenseId == item.licenseId }
                            .filterIsInstance<DrawableSticker>()
                            .forEach { sticker ->
                                val media = asset.toMedia()
                                addOrReplaceDrawableSticker(
                                    media,
                                    if (asset is BrandKitLogoOrIcon && asset.logoType == 1) DrawableSticker.Type.ELEMENT else sticker.type,
                                    false,
                                    sticker,
                                    false
                                )
                            }
                    }
                }
            }

            "cmdTextSizeScaleChanged" -> {
                // Reselecting the current sticker refreshes the shown size picker after a canvas
                // rescale.
                if (sizePicker?.tag == R.layout.editor_text_size_picker) {
                    stickerView.currentSticker?.let {
                        onStickerSelected(it)
                    }
                }
            }

            "cmdTextChanged" -> {
                (event.data as? TextSticker ?: stickerView.currentSticker as? TextSticker ?: return).let {
                    // The target is the sticker in the event, else the current text sticker, and
                    // with neither the event is ignored; flag true records the edit.
                    editingElement?.text = event.text

                    it.text = event.text ?: ""
                    it.updateLayout()

                    if (event.flag == true)
                        refreshSticker(it)

                    stickerView.invalidate()
                }
            }

            "cmdTextSizeChanged" -> {
                (event.data as? TextSticker ?: stickerView.currentSticker as? TextSticker)?.let {
                    // progress is the on-screen size: stored size = viewScale × progress ÷ sticker
                    // scale, e.g. progress 120, scale 2 and viewScale 0.5 give 30.
                    val newSizeScale = event.progress / it.getScale()

                    it.settings.size = viewScale * newSizeScale

                    editingElement?.let { element ->
                        element.textSettings?.size = it.settings.size
                    }

                    it.updateLayout()

                    if (event.flag == true)
                        refreshSticker(it)

                    stickerView.invalidate()
                }
            }

            "cmdFontSelected" -> {
                // Only fonts picked for the editor while a text element is being edited apply, and
                // the current sticker must be a text sticker.
                if (editingElement != null && event.data is FontSettings && (event.extra as? BrandKitContext)?.isEditor == true) {
                    (stickerView.currentSticker as? TextSticker ?: return).let {
                        val font = event.data as FontSettings

                        editingElement!!.textSettings!!.font = font

                        Fonts.loadTypeface(this@StickerViewEditorActivity, font.fontFamily, font.displayName) { typeface ->
                            it.typeface = typeface
                            it.updateLayout()
                            stickerView.invalidate()
                        }

                        super.onEventMainThread(event)
                    }
                }
            }

            "cmdProceedUnlicensed" -> finish()

            "cmdMediaSelected" -> {
                when (event.pickingFlow) {
                    MediaPickingFlow.EDITOR_IMAGE, MediaPickingFlow.EDITOR_BACKGROUND -> {
                        if (project == null)
                            createProject()

                        showProgress(true)
                        // The media goes through a JSON round trip into a new Media object.
                        val json = toJson(event.media!!)

                        val expectedType = object : TypeToken<Media>() {}.type
                        val media = try {
                            gson.fromJson<Media>(json, expectedType)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (ex: Throwable) {
                            // JSON with a duplicate key is reported and parsed again through a
                            // Gson JsonObject, which keeps one value per key; any other failure,
                            // or a failure of that second parse, is logged and leaves null, and
                            // the !! then throws.
                            if (ex is JsonSyntaxException && ex.message?.contains("duplicate key") == true) {
                                ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", ex)

                                try {
                                    gson.fromJson(json, object : TypeToken<JsonObject>() {})?.let {
                                        gson.fromJson<Media>(toJson(it), expectedType)
                                    }
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (ex2: Throwable) {
                                    error(Exception("$expectedType cannot be deserialized from $json", ex2))
                                    null
                                }
                            } else {
                                error(Exception("$expectedType cannot be deserialized from $json", ex))
                                null
                            }
                        }!!

                        // Media confirmed as SVG or named .svg asks about keeping colours
                        // editable; other media becomes an element when flag is true and an image
                        // otherwise.
                        if (media.confirmedExtension == "svg") {
                            showSvgColorDialog(media)
                        } else {
                            if (media.url?.endsWith(".svg", true) == true) {
                                showSvgColorDialog(media)
                            } else {
                                addOrReplaceDrawableSticker(
                                    media,
                                    if (event.flag == true)
                                        DrawableSticker.Type.ELEMENT
                                    else
                                        DrawableSticker.Type.IMAGE
                                )
                            }
                        }
                    }

                    else -> {}
                }
            }

            "cmdBrandKitElementSelected" -> {
                val context = event.extra as? BrandKitContext
                if (context != null && context.isEditor) {
                    // The event is ignored when count equals the current screen's hashCode; with
                    // no screen it always applies.
                    val allowReplace = currentScreen()?.let { event.count != it.hashCode() } ?: true
                    if (allowReplace) {
                        if (project == null)
                            createProject()

                        when (val asset = event.data) {
                            is BrandKitText -> {
                                // defaultContent!! assumes a brand kit text has default content;
                                // the sticker is added once its font has loaded.
                                val sticker = TextSticker(asset.settings, asset.defaultContent!!, asset.colorHex)
                                val font = sticker.settings.font
                                Fonts.loadTypeface(this@StickerViewEditorActivity, font.fontFamily, font.displayName) { typeface ->
                                    sticker.typeface = typeface
                                    sticker.updateLayout()

                                    stickerView.addSticker(sticker)
                                }
                            }

                            is BrandKitLogo -> asset.toMedia().let { media ->
                                if (asset.logoType == 2)
                                    // logoType 2 goes through the SVG colour dialog; other logos
                                    // and icons are added as elements.
                                    showSvgColorDialog(media)
                                else
                                    addOrReplaceDrawableSticker(media, DrawableSticker.Type.ELEMENT)
                            }

                            is BrandKitIcon -> asset.toMedia().let { media ->
                                if (asset.logoType == 2)
                                    showSvgColorDialog(media)
                                else
                                    addOrReplaceDrawableSticker(media, DrawableSticker.Type.ELEMENT)
                            }

                            is BrandKitImage -> addOrReplaceDrawableSticker(asset.toMedia(), DrawableSticker.Type.IMAGE)

                            else -> {}
                        }
                    }
                }
            }

            else -> super.onEventMainThread(event)
        }
    }

    /**
     * User zoom factor, one of the two factors of canvasScale.
     */
    var pinchScale = 1f

    /** Ids of the stickers whose background is being removed. */
    val processingStickerIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Shows progress while stickers are processed and hides it when none is left. */
    fun updateProgress(refresh: Boolean) {
        if (processingStickerIds.isEmpty())
            hideProgress()
        else if (refresh)
            showProgress()
    }

    /** Takes the action at [position] off the shown element actions. */
    fun remove(position: Int) {
        // Out-of-range positions, such as -1 from indexOf, are ignored.
        if (position in elementActions.indices) {
            elementActions.removeAt(position)
            onItemsChanged()
        }
    }

    /** Puts [item] back among the shown element actions at [position]. */
    fun add(position: Int, item: ElementAction) {
        // The position is clamped, e.g. 7 in a list of 5 inserts at 5, the end.
        elementActions.add(position.coerceIn(0, elementActions.size), item)
        onItemsChanged()
    }

    /** True while an undo or redo is putting a sticker back. */
    var restoring = false

    /** Whether the design changed since it was last saved. */
    var isModified = false
        private set

    /**
     * Undo and redo conversions mark the design as modified through this.
     */
    fun setModified(modified: Boolean) {
        isModified = modified
    }

    /** The element a picker or replace action works on. */
    var pendingElement: EditorElement? = null

    /** The text element being edited in the text editor, and its text when editing began. */
    var editingElement: EditorElement? = null
    var editingText: String = ""

    /** A text edit not yet written into its sticker, and the text it had. */
    var pendingEdit: EditorElement? = null
    var pendingEditText: String = ""

    /** The text size picker while it is shown. */
    var sizePicker: View? = null

    /** Requests whose answers the stickers still wait for. */
    val pendingRequests: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Scale of the canvas against the 1080-pixel design height. */
    val viewScale: Float
        get() = canvasScale

    /** Records the change made to [sticker] since it was selected as one undo step. */
    fun refreshSticker(sticker: Sticker) = updateStickerSvg(sticker, (sticker as? DrawableSticker)?.media?.svgString)

    /** Makes this sticker the current one and keeps a snapshot of it for the undo record. */
    fun Sticker.select() {
        stickerView.currentSticker = this
        setEditingSticker()
        stickerView.invalidate()
    }

    /** Selects [element] and shows its actions. */
    fun selectElement(element: EditorElement) {
        onElementSelected(element, false)
    }

    /** Clears the selection; false when nothing was selected. */
    fun deselectElement(refresh: Boolean): Boolean {
        if (selectedElementIds.isEmpty() && stickerView.currentSticker == null)
            return false
        selectedElementIds.clear()
        clearCurrentSticker()
        if (refresh) refreshSelection()
        return true
    }

    /** Runs [update] on the element of every shown action of [type] and refreshes its indicator. */
    fun applyElementAction(type: ElementActionType, update: (EditorElement) -> Unit = {}) {
        elementActions.filter { it.type == type }.forEach {
            update(it.editorElement)
            it.indicatorColor = it.computeIndicatorColor(this)
        }
        onItemsChanged()
    }

    fun refreshElementAction(action: ElementAction) {
        action.indicatorColor = action.computeIndicatorColor(this)
        onItemsChanged()
    }

    /** The position one step above [sticker] in the drawing order. */
    private fun StickerView.getStickerIndex(sticker: Sticker?) = (indexOf(sticker) + 1).coerceAtMost(stickerCount - 1)

    /** The position one step below [sticker] in the drawing order. */
    private fun StickerView.getStickerIndexBelow(sticker: Sticker?) = (indexOf(sticker) - 1).coerceAtLeast(0)

    fun showSnackbarWithAction(message: String, inEditor: Boolean, elementId: String?) {
        showMessage(message)
    }

    /** Where the value pickers of the element actions are shown; editors with a picker area return it. */
    open fun pickerContainer(): ViewGroup? = null

    /** Shows [layoutId] as the picker; null when this editor has no picker area. */
    fun inflatePicker(layoutId: Int, silentUpdate: Boolean): View? {
        // The picker already shown is reused when its tag is the same layout, so a new binding
        // lands on the same views; any other layout replaces it.
        val container = pickerContainer() ?: return null
        val shown = container.takeIf { it.childCount > 0 }?.getChildAt(0)
        val picker = if (shown?.tag == layoutId) shown else {
            container.removeAllViews()
            container.inflateView(layoutId).also {
                it.tag = layoutId
                container.addView(it)
            }
        }
        // sizePicker is set only while the text size picker is the one shown; the
        // cmdTextSizeScaleChanged handler checks its tag.
        sizePicker = picker.takeIf { layoutId == R.layout.editor_text_size_picker }
        return picker
    }

    /** Sets the opacity, given in percent, on the element and its sticker. */
    fun applyOpacity(isGlobal: Boolean, sticker: Sticker?, element: EditorElement, onDone: () -> Unit, opacity: Float, silentUpdate: Boolean) {
        // Percent to fraction, e.g. 40 gives 0.4; silent updates change values without recording.
        element.opacity = opacity / 100f
        sticker?.let {
            it.alphaFraction = opacity / 100f
            if (!silentUpdate) refreshSticker(it)
        }
        stickerView.invalidate()
        onDone()
    }

    private fun applyLineSpacing(element: EditorElement, sticker: Sticker, spacing: Float, silentUpdate: Boolean) {
        // Silent updates change sticker and element but are not recorded.
        element.textSettings!!.lineSpacing = spacing
        sticker as TextSticker
        sticker.textSettings.lineSpacing = spacing
        sticker.updateLayout()
        if (!silentUpdate) updateStickerSvg(sticker)
        stickerView.invalidate()
    }

    /** Colours the text or the whole vector of [sticker]; without a sticker only the element changes. */
    fun applyFillColor(sticker: Sticker?, element: EditorElement, color: Int, onDone: () -> Unit) {
        if (sticker != null)
            applyTextColor(sticker, element, this, onDone, color)
        else {
            element.fillColor = colorToHex(color)
            onDone()
        }
    }

    /** Gives the colour group [index] of the vector [sticker] the colour [color]. */
    fun applyFillColorToGroup(sticker: DrawableSticker, element: EditorElement, onDone: () -> Unit, index: Int, color: Int) {
        // Returns without change when index has no tag or its colour cannot be parsed.
        val oldColor = sticker.stickerTags?.getOrNull(index)?.color?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: return
        replaceColor(sticker, this, element, onDone, oldColor, color)
    }

    /**
     * Only one picker result is awaited at a time; opening another picker replaces the pending
     * callback.
     */
    private var colorPickerCallback: ((Int) -> Unit)? = null

    /** Opens the colour picker on [color]; [callback] gets the colour picked. */
    fun showColorPicker(color: String?, type: ElementType, id: String?, silentUpdate: Boolean, callback: (Int) -> Unit) {
        // A null or unparseable colour opens the picker on transparent.
        colorPickerCallback = callback
        @Suppress("DEPRECATION")
        startActivityForResult(
            Intent(this, ColorPickerActivity::class.java)
                .putExtra("item", color?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: Color.TRANSPARENT)
                .putExtra("argShowBrandKitAndAddToRecent", true)
                .putExtra("argElementType", type.name)
                .putExtra("argElementId", id),
            requestColorPicker
        )
    }

    private val requestColorPicker = 9104

    fun showLoading() = showProgress()

    /** Gives the media of [sticker] back the addresses it was first loaded from. */
    fun setOriginalUrls(url: String, thumbUrl: String, sticker: DrawableSticker) {
        sticker.media.url = url
        sticker.media.thumbUrl = thumbUrl
    }

    /** The intent of the crop screen for the image of [sticker]; null when it has no image. */
    suspend fun createCropIntent(sticker: Sticker?, item: ElementAction): Intent? = StickerCropIntentProvider(sticker, item, this)()

    /** Background removal is paid: this offers the upgrade. */
    fun showRemoveBackgroundPaywall() {
        showUpgradeDialog("Remove Background")
    }

    /** Image files whose background is being removed. */
    val pendingRemovals: java.util.Queue<String?> = java.util.LinkedList()

    fun refreshEditor() {
        onItemsChanged()
        stickerView.invalidate()
    }

    /** Progress of the upload of [filePath]; false stops the upload once the editor is gone. */
    fun updateUploadProgress(filePath: String?, mediaId: String?, fraction: Float): Boolean =
        !isFinishing && !isDestroyed && pendingRemovals.contains(filePath)

    /**
     * The image of [sticker] was uploaded to [newUrl]: the server is asked to remove its background
     * and the answer replaces the sticker's image. A failed upload puts the action back.
     */
    fun handleUploadState(sticker: DrawableSticker, position: Int, item: ElementAction, filePath: String?, mediaId: String?,
                          upload: FileUpload, newUrl: String, defaultUrl: String, fallback: Boolean) {
        // Removed first, so later progress for this path returns false. A failed upload restores
        // the action only while the sticker is still selected.
        pendingRemovals.remove(filePath)
        if (upload != FileUpload.COMPLETED) {
            showToastRes(R.string.failed_to_load_image)
            if (stickerView.currentSticker == sticker) add(position, item)
            return
        }
        // The sticker is marked as processing and progress shown; the answer of the background
        // removal request, sent with the uploaded address as image, goes to ExpectedOutputHandler.
        processingStickerIds.add(sticker.id)
        updateProgress(true)
        val handler = ExpectedOutputHandler(this, sticker, position, item, sticker.id, mediaId.orEmpty())
        lifecycleScope.launchSuspend {
            handler(Dorderio.repository.request<JSONObject>(
                getBackgroundRemoverEndpoint(),
                jsonBody(emptyJsonObject().put("image", newUrl)),
                AppConfig.businessApiUrl,
                MethodType.POST
            ))
        }
    }

    /**
     * Draws [media] into a sticker: an SVG from its text, its file or its address, any other media
     * as a bitmap from its file or address (a cached download is reused unless [ignoreCache]).
     * Null when nothing could be read.
     */
    private suspend fun createDrawableSticker(media: Media, type: DrawableSticker.Type, ignoreCache: Boolean): DrawableSticker? =
        withContext(ioDispatcher) {
            try {
                // SVG text comes from svgString, then an existing local file, then the URL, and is
                // stored back in svgString so later loads skip reading; with no source the result
                // is null.
                val drawable: android.graphics.drawable.Drawable = if (type == DrawableSticker.Type.SVG) {
                    val svg = media.svgString
                        ?: media.fileUrl?.let { File(it).takeIf(File::exists)?.readText() }
                        ?: media.url?.let { java.net.URL(it).readText() }
                        ?: return@withContext null
                    media.svgString = svg
                    com.pixplicity.sharp.Sharp.loadString(svg).getSharpPicture().drawable
                } else {
                    val local = media.fileUrl?.let(::File)?.takeIf(File::exists)
                    // The download cache file is named from the URL's hashCode, so the same URL
                    // maps to the same file. An existing local file wins; a cached file is reused
                    // unless ignoreCache; otherwise the URL is downloaded into it. A file that
                    // cannot be decoded gives null.
                    val cached = media.url?.let { File(cacheDir, "sticker_" + it.hashCode()) }
                    val file = local ?: cached?.takeIf { !ignoreCache && it.exists() } ?: cached?.also { target ->
                        java.net.URL(media.url).openStream().use { input -> target.outputStream().use { input.copyTo(it) } }
                    } ?: return@withContext null
                    val bitmap = android.graphics.BitmapFactory.decodeFile(file.path) ?: return@withContext null
                    android.graphics.drawable.BitmapDrawable(resources, bitmap)
                }
                DrawableSticker(drawable, media, type)
            } catch (e: CancellationException) {
                // Cancellation is rethrown; any other error is logged and gives null, which
                // addOrReplaceDrawableSticker reports as a failed load.
                throw e
            } catch (t: Throwable) {
                logThrowable(5, t)
                null
            }
        }

    /** Runs before the activity is created; editors that need a window or theme setup first do it here. */
    open fun prepareForCreate() {}

    /** Closes the open side panel or overlay of the editor; false when none is open. */
    open fun hideOpenPanel(): Boolean = false

    open fun hideOpenOverlay(): Boolean = false

    /** Sets the text size picked, in on-screen units, on [sticker] and its element. */
    fun notifyTextSizeChanged(sticker: TextSticker, textSize: Float, silentUpdate: Boolean) {
        // Inverse of the picker formula: picked 120 with viewScale 0.5 and sticker scale 2 stores
        // 30.
        sticker.settings.size = textSize * viewScale / sticker.getScale()
        pendingElement?.textSettings?.size = sticker.settings.size
        sticker.updateLayout()
        if (!silentUpdate) refreshSticker(sticker)
        stickerView.invalidate()
    }

    /** The project the stickers belong to; null until one is made. */
    abstract val project: Project?

    /** Makes the project the stickers are added to. */
    abstract fun createProject()

    /** The view the extra controls are added to, the view placed above them and the child they go before. */
    open fun controlsContainer(): ViewGroup? = null

    open fun viewAboveExtra(): View? = null

    open fun extraInsertionAnchor(): View? = null

    /** Opens the photo picker to replace the image of the element [elementId]. */
    fun image(elementId: String, isNew: Boolean, silentUpdate: Boolean) {
        // pendingElement is the element the picked photo replaces; it is null when no element has
        // that id.
        pendingElement = elements.find { it.id == elementId }
        showScreen(Screen.PULL_OUT_PHOTO_PICKER, true)
    }

    /** Opens the element picker to replace [element]. */
    fun replaceElement(element: EditorElement, silentUpdate: Boolean) {
        pendingElement = element
        showScreen(Screen.PULL_OUT_ELEMENT_PICKER, true)
    }

    /** Opens the text editor on [element]. */
    fun text(element: EditorElement) {
        editingElement = element
        editingText = element.text.orEmpty()
        showScreen(Screen.PULL_OUT_TEXT_EDITOR, true)
    }

    /** Opens the text picker; the text picked replaces the pending element's text. */
    fun replaceText(replace: Boolean) {
        if (replace) editingElement = pendingElement
        showScreen(Screen.PULL_OUT_TEXT_PICKER, true)
    }

    /** Opens the font picker for [element]. */
    fun textFont(element: EditorElement, silentUpdate: Boolean) {
        editingElement = element
        showScreen(Screen.PULL_OUT_FONT_PICKER, true)
    }

    override val editorElements: List<EditorElement>
        get() = elements

    /** Adds [element] to the selection, or takes it out when it is selected already. */
    fun toggleSticker(element: EditorElement, refresh: Boolean) {
        // Set remove returns false when the id was absent, so one call toggles membership.
        if (!selectedElementIds.remove(element.id))
            selectedElementIds.add(element.id)
        if (refresh) updateSelectionState()
    }

    /** Writes the text of [sticker] into its element and records the edit as an undo step. */
    fun updateStickerFieldsIfNeeded(sticker: Sticker) {
        // Only text stickers are written; the edit is recorded only when the text differs from the
        // snapshot in editorElement.
        val text = (sticker as? TextSticker)?.text ?: return
        elements.find { it.id == sticker.id }?.text = text
        if (editorElement?.text != text)
            refreshSticker(sticker)
    }

    /** Gives a shape sticker the colours, stroke and opacity of its element. */
    private fun DrawableSticker.applyStyle(element: EditorElement): Boolean {
        // Always returns true, so addOrReplaceDrawableSticker goes on to show the shape.
        fillColor = element.fillColor
        strokeColor = element.strokeColor
        strokeWidth = element.strokeWidth
        alphaFraction = element.opacity
        return true
    }

    /** Shows the duplicate [copy] of a text sticker once its typeface has loaded. */
    private fun applyTextTypeface(copy: TextSticker, original: TextSticker, typeface: Typeface?) {
        copy.setTypeface(typeface)
        applyStickerChange(copy, original)
    }

    /** Adds [copy] on top of [original], a little offset so both stay visible, and selects it. */
    private fun applyStickerChange(copy: Sticker, original: Sticker) {
        // A 16 dp offset in pixels, e.g. 48 px at density 3; the copy starts from the original's
        // matrix and is moved right and down by it.
        val offset = resources.displayMetrics.density * 16
        copy.matrix.set(original.matrix)
        copy.matrix.postTranslate(offset, offset)
        stickerView.addSticker(copy)
        copy.select()
    }

    /**
     * Errors are logged and shown to the user as a connection problem.
     */
    fun handleError(error: Throwable) {
        logThrowable(5, error)
        showToastRes(R.string.please_check_your_connection)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        // Number of undo entries to keep, 0 clears both stacks
        val keepCount = when (level) {
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> 50
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> 20
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> 0
            ComponentCallbacks2.TRIM_MEMORY_MODERATE -> 20
            ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> 0
            else -> return
        }

        // Example: 80 undo steps at TRIM_MEMORY_RUNNING_LOW keep 20, dropping the 60 oldest from
        // the bottom of the stack. Redo is cleared only at the levels mapped to 0, and any other
        // level changes nothing.
        if (keepCount > 0) {
            while (undoStack.size > keepCount) {
                info("Low memory, undo stack trimmed to $keepCount entries")
                undoStack.remove(undoStack.firstElement())
            }
        } else {
            warn("Critically low memory, clearing redo and undo stacks")
            undoStack.clear()
            redoStack.clear()

            // Disable both undo and redo on the UI
            topBarActions.update { actions ->
                actions.map { action ->
                    when (action.type) {
                        EditorTopBarActionType.UNDO, EditorTopBarActionType.REDO -> action.copy(enabled = false)
                        else -> action
                    }
                }
            }
        }
    }

    /**
     * Path segment chosen for tablet or phone layouts.
     */
    open val pathPrefix: String
        get() = if (isTablet()) "/tab/" else "/mobile/"

    open fun onStickerViewReset() { }

    fun updateStickerSvg(sticker: Sticker, changedSvg: String? = null) {
        // Records the change from the snapshot in editorElement to the sticker's current state as
        // one step at its index, then makes that state the new snapshot, so successive edits A→B
        // and B→C become two steps. Without a snapshot only redo is cleared. changedSvg, null for
        // text, becomes the SVG of the after state.
        val index = stickerView.indexOf(sticker)

        clearRedo()
        editorElement?.let { before ->
            val after = sticker.toDeepClonedEditorElement()
            after.svgString = changedSvg
            pushAction(StickerActionRecord(before, after, index, index))
            editorElement = after
        }
    }

    /**
     * Finds or builds the sticker's element through StickerElements over the activity's elements.
     */
    private val Sticker.selectableEditorElement: EditorElement
        get() = StickerElements.stickerToElementCached(this, this@StickerViewEditorActivity, elements)

    fun reportLiveBug(reason: String?, error: String?, joData: JSONObject?) {
        contactSupport(Support.LIVE_BUG, true) { data ->
            data.put("reason", reason)
            data.put("error", error)
            joData?.let { data.put("data", it) }
        }
    }

    /**
     * Media of drawable stickers that have an address; text stickers and file-only media are left
     * out.
     */
    private fun stickerMedia(): List<Media> = stickerView.stickers.asSequence()
        .mapNotNull { (it as? DrawableSticker)?.media }
        .filter { it.url != null }
        .toList()

    fun pushAction(action: StickerAction) {
        // Every push enables UNDO; clearing redo is left to the callers.
        undoStack.push(action)
        topBarActions.update { actions ->
            actions.map { topBarAction ->
                if (topBarAction.type == EditorTopBarActionType.UNDO)
                    topBarAction.copy(enabled = true)
                else topBarAction
            }
        }
        resetAnimatingAfter(300L)
    }

    fun Sticker.setEditingSticker() {
        // Takes the snapshot that updateStickerSvg uses as the before state of the next step.
        editorElement = toDeepClonedEditorElement()
    }

    private suspend fun <T : StickerViewEditorActivity> WeakRefHolder<T>.reloadStickers(
        id: String,
        drawAll: Boolean,
        onStickersLoaded: (T) -> Unit,
        onStickerViewInvalidated: (T) -> Unit
    ) {
        // Loads the saved elements for id, replaces the activity's element list with them and
        // converts each into a sticker; an empty save finishes at once, so the callbacks still
        // run.
        val loadedElements = StickerElements.elementsFromJson(id, ref.get())
        val stickers = ArrayList<Sticker>()
        ref.get()?.elements?.clear()
        ref.get()?.elements?.addAll(loadedElements)

        if (loadedElements.isEmpty()) {
            finishReloadingStickers(this, stickers, onStickersLoaded, onStickerViewInvalidated)
            return
        }

        for (element in loadedElements) {
            // Elements are skipped once the activity has been collected.
            val activity = ref.get() ?: continue
            StickerElements.convertToSticker(activity, element) { _, sticker ->
                sticker?.let { stickers.add(it) }
                if (drawAll) finishReloadingStickers(this@reloadStickers, stickers, onStickersLoaded, onStickerViewInvalidated)
            }
        }
    }

    final override fun updateElement(element: EditorElement?, silentUpdate: Boolean): Unit? = element?.let {
        val currentSticker = stickerView.currentSticker
        // Only text stickers are handled; super.updateElement sees the size scaled by sticker size
        // ÷ canvasScale, e.g. sticker size 1 with canvasScale 0.5 doubles 30 to 60, and the stored
        // size is restored afterwards.
        if (currentSticker is TextSticker) {
            val fragment = currentScreen
            // Leaving the text editor screen first writes any pending text edit.
            if (fragment?.pagingState == Screen.PULL_OUT_TEXT_EDITOR) onMainScreenChanged(fragment)

            currentSticker.setEditingSticker()

            // Scale the font size by the ratio of the sticker's text size to the canvas scale
            val fontSizeOriginal = element.textSettings!!.size
            val textSettings = element.textSettings!!
            textSettings.size = currentSticker.settings.size / canvasScale * textSettings.size

            super.updateElement(element, silentUpdate)

            element.textSettings!!.size = fontSizeOriginal
        }
    }

    /**
     * Example: a 540-pixel-high canvas at pinch 1 gives 0.5.
     */
    val canvasScale: Float
        get() = pinchScale * stickerView.height / 1080f

    /**
     * Runs three passes, CSS rules, style attributes and tag attributes, each telling
     * replaceEachBlock its syntax: opener, end anchor, separator, name-value character, quotes and
     * the group kept at the end. Tag counter and offset are shared, so blocks pair with tags in
     * the order found and edits land at shifted positions.
     */
    fun applyStyleReplacements(
        svg: String,
        sticker: DrawableSticker,
        element: EditorElement,
        replace: (DrawableSticker.StickerTag?, EditorElement?, String, String, String, String, Char, Char, String, String, String) -> String
    ): String {
        val sb = StringBuilder(svg)
        val keepStackPosition = Ref.IntRef()
        val nextStackPosition = Ref.IntRef()

        // json
        sizePattern.matcher(svg).replaceEachBlock(
            replace, sticker, keepStackPosition, element, sb, nextStackPosition,
            "{", ";?(\\})", ';', ':', null, ';', "$1", "}"
        )

        // Styles
        strokePattern.matcher(svg).replaceEachBlock(
            replace, sticker, keepStackPosition, element, sb, nextStackPosition,
            "style='", ";?(')", ';', ':', null, ';', "$1", "'"
        )

        // SVG
        fillPattern.matcher(svg).replaceEachBlock(
            replace, sticker, keepStackPosition, element, sb, nextStackPosition,
            "<", " */? *>", ' ', '=', '\''
        )

        return sb.toString()
    }

    /**
     * The element built from the sticker; the cloned variant below serves as snapshot.
     */
    fun Sticker.toEditorElement() = StickerElements.stickerToNewElement(this, this@StickerViewEditorActivity)

    fun Sticker.toDeepClonedEditorElement() =
        StickerElements.stickerToNewElement(this, this@StickerViewEditorActivity, true)

    // endregion


    // region View handling
    abstract override val layoutResId: Int

    // region StickerViewListener
    override fun onCurrentStickerChanged(sticker: Sticker?) {
    }

    /**
     * Records an added sticker as (null, element, -1, position), which undo removes, then selects
     * it.
     */
    final override fun onStickerChanged(position: Int, sticker: Sticker, isNewAction: Boolean, temporary: Boolean) {
        if (isNewAction)
            clearRedo()

        if (!temporary)
            pushAction(StickerActionRecord(null, sticker.toEditorElement(), -1, position))

        onStickerSelected(sticker)
    }

    /** Runs [block] on the canvas for [sticker] while the sticker is on it. */
    private fun register(sticker: Sticker, block: StickerView.(Sticker) -> Unit) {
        // Does nothing once the sticker is off the canvas.
        if (stickerView.indexOf(sticker) >= 0) stickerView.block(sticker)
    }

    /** Shows the actions [sticker] allows now; after an undo or redo also which of the two can run again. */
    private fun updateStickerEnabled(sticker: Sticker, isUndoRedoAction: Boolean) {
        // Selection state is refreshed only for the current sticker; after undo or redo the
        // buttons follow the two stacks.
        if (stickerView.currentSticker == sticker) updateSelectionState()
        if (isUndoRedoAction) {
            setTopBarActionEnabled(EditorTopBarActionType.UNDO, undoStack.isNotEmpty())
            setTopBarActionEnabled(EditorTopBarActionType.REDO, redoStack.isNotEmpty())
        }
    }

    fun onStickerSelectedV12(sticker: Sticker) {
        // Calls the base onStickerSelected, not this class's override.
        super.onStickerSelected(sticker)

        register(sticker) {
            updateStickerEnabled(it, isUndoRedoAction = true)
            invalidate()
        }
    }

    override fun onStickerDoubleTapped(sticker: Sticker) {
    }

    override fun onElementTextUpdated(text: String, elementId: String) {
        super.onElementTextUpdated(text, elementId)
        (stickerView.stickers.find { it.id == elementId } as? TextSticker)?.let {
            // The selection's snapshot is saved and the current sticker snapshotted, so
            // updateStickerFieldsIfNeeded records this text edit on its own; the saved snapshot is
            // then put back.
            val oldElementValue = editorElement
            stickerView.currentSticker?.let { current -> current.setEditingSticker() }

            it.text = text
            it.updateLayout()
            updateStickerFieldsIfNeeded(it)

            editorElement = oldElementValue
            stickerView.invalidate()
        }
        // The element is updated even when no text sticker has that id.
        elements.find { it.id == elementId }?.let {
            it.text = text
        }
    }

    override fun onDeletingSticker() {
    }

    fun onMainScreenChanged(currentMainScreen: ScreenFragment?) {
        // Only with a pending edit: a changed text in the text editor screen is written and
        // recorded, then the pending edit is cleared.
        if (pendingEdit != null) {
            stickerView.currentSticker?.takeIf { currentSticker ->
                currentSticker is TextSticker
                        && currentMainScreen?.pagingState == Screen.PULL_OUT_TEXT_EDITOR
                        && currentSticker.text != editorElement?.text
            }?.let { currentSticker ->
                updateStickerFieldsIfNeeded(currentSticker)
            }

            pendingEdit = null
            pendingEditText = ""
        }
    }

  /**
   * One undoable step as a before element, an after element and their positions: no before means
   * an addition, no after a removal, the same id at two positions a move, and anything else a
   * replacement.
   */
  class StickerActionRecord(
    var old: EditorElement?,
    var newElement: EditorElement?,
    val oldPosition: Int,
    val newPosition: Int
  ) : StickerAction {
    init {
      // A step with neither element could be neither undone nor redone.
      if (old == null && newElement == null)
        throw IllegalArgumentException("old and new must not both be null")
    }

    override fun undo(activity: StickerViewEditorActivity) {
      val nidOld = old?.id
      val nidNew = newElement?.id
      // For undo, the sticker on the canvas is the one with the after element's id.
      val iSticker = nidNew?.let { nidNew -> activity.stickerView.stickers.firstOrNull { it.id == nidNew } }

      when {
        nidOld == null && nidNew == null -> throw IllegalStateException()

        nidOld != null && nidNew == null -> { // Bring back the old element as a sticker
          // Runs in lifecycleScope and stops when the activity has been collected.
          activity.launchWithWeakRef(scope = activity.lifecycleScope) { wr ->
            wr.ref.get()?.setModified(true)

            val activity = wr.ref.get() ?: return@launchWithWeakRef

            // After conversion the record swaps: old takes the previous after element and
            // newElement the element just restored.
            convertToStickerFromContext(activity, old!!) { handlerStep, converted ->
              old = newElement
              newElement = handlerStep!!

              activity.stickerView.apply {
                // The restored sticker is added only when no sticker has its id yet.
                if (!stickers.any { it.id == handlerStep.id }) {
                  val sticker = converted

                  stickers.add(sticker)
                }

                invalidate()
              }
            }
          }
        }

        nidNew != null && nidOld == null -> { // Remove the sticker of the new element
          // addToHistory false and fromUndo keep this removal from being recorded again.
          activity.stickerView.removeSticker(iSticker, addToHistory = false, fromUndo = true)
        }

        nidOld == nidNew && oldPosition != newPosition -> { // Move the sticker back to its old position
          // Moves the sticker from its current index back to oldPosition.
          activity.stickerView.run { reorderSticker(indexOf(iSticker), oldPosition, false, true) }
        }

        else -> { // Replace the new sticker with the old element
          activity.launchWithWeakRef(scope = activity.lifecycleScope) { wr ->
            wr.ref.get()?.setModified(true)

            val activity = wr.ref.get() ?: return@launchWithWeakRef

            convertToStickerFromContext(activity, old!!) { handlerStep, converted ->
              old = newElement
              newElement = handlerStep!!

              activity.stickerView.apply {
                stickers.removeAll { it == iSticker }

                // The index is clamped to the list, e.g. oldPosition 5 with 3 stickers inserts at
                // 3, the end.
                stickers.add(oldPosition.coerceIn(0, stickers.size), converted)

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
      // For redo, the sticker on the canvas is the one with the before element's id.
      val iSticker = nidOld?.let { idOld -> activity.stickerView.stickers.firstOrNull { it.id == idOld } }

      when {
        nidOld == null && nidNew == null -> throw IllegalStateException()

        nidOld != null && nidNew == null -> { // Remove the sticker of the old element
          // addToHistory false keeps this removal from being recorded again.
          activity.stickerView.removeSticker(iSticker, addToHistory = false)
        }

        nidOld == null -> { // Bring back the new element as a sticker
          activity.launchWithWeakRef(scope = activity.lifecycleScope) { wr ->
            wr.ref.get()?.setModified(true)

            val activity = wr.ref.get() ?: return@launchWithWeakRef

            convertToStickerFromContext(activity, newElement!!) { handlerStep, converted ->
              old = newElement
              newElement = handlerStep!!

              activity.stickerView.apply {
                stickers.add(converted)

                invalidate()
              }
            }
          }
        }

        nidOld == nidNew && oldPosition != newPosition -> { // Move the sticker to its new position
          activity.stickerView.run { reorderSticker(indexOf(iSticker), newPosition, false) }
        }

        else -> { // Replace the old sticker with the new element
          activity.launchWithWeakRef(scope = activity.lifecycleScope) { wr ->
            wr.ref.get()?.setModified(true)

            val activity = wr.ref.get() ?: return@launchWithWeakRef

            convertToStickerFromContext(activity, newElement!!) { handlerStep, converted ->
              old = newElement
              newElement = handlerStep!!

              activity.stickerView.apply {
                // The replacement is appended at the end, while undo restores oldPosition.
                stickers.removeAll { it == iSticker }

                stickers.add(converted)

                invalidate()
              }
            }
          }
        }
      }
    }
  }
}
