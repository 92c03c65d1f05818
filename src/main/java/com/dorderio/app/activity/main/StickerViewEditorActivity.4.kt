package com.dorderio.app.activity.main

import android.graphics.Typeface
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.StickerElements
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.app.widget.stickerView.TextSticker
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOn
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.withActivity
import java.util.Stack
import java.util.concurrent.CancellationException
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref

abstract class StickerViewEditorActivity : EditorActivity(), StickerView.StickerViewListener, StickerElements.StickerTarget {
    interface StickerAction {
        fun undo(activity: StickerViewEditorActivity)
        fun redo(activity: StickerViewEditorActivity)
    }

    companion object {
        val shapeFillPattern by lazy {
            // The negative lookahead skips values of none or url, so only real colours match.
            Pattern.compile("(g|path|fe|circle|ellipse|line|pattern|polygon|polyline|rect|stop|text|textPath|tspan|feFlood|feDropShadow|feDiffuseLighting|feSpecularLighting) *?\\{[^}]*?(fill|color|stop-color|flood-color|lighting-color|stroke):(?!none|url)[^}]+?\\}")
        }

        val tagFillAttributePattern by lazy {
            Pattern.compile("<(g|path|fe|circle|ellipse|line|pattern|polygon|polyline|rect|stop|text|textPath|tspan|feFlood|feDropShadow|feDiffuseLighting|feSpecularLighting)[^>]*? (fill|color|stop-color|flood-color|lighting-color|stroke)=(?!'none|'url)[^>]+?>")
        }

        val inlineStylePattern by lazy {
            Pattern.compile("<(g|path|fe|circle|ellipse|line|pattern|polygon|polyline|rect|stop|text|textPath|tspan|feFlood|feDropShadow|feDiffuseLighting|feSpecularLighting)[^>]*? style=' *?\\{?[^}']*?(fill|color|stop-color|flood-color|lighting-color|stroke):(?!none|url)[^}']+?\\}?'")
        }

        fun matchesStickerElement(s: Sticker, it: EditorElement) = it.id == s.id

        suspend fun <T : StickerViewEditorActivity> reloadStickers(a: WeakRefHolder<T>, stickers: MutableList<Sticker>, onStickersLoaded: (T) -> Unit, onStickerViewInvalidated: (T) -> Unit) {
            if (stickers.size > 1)
                // Orders stickers as their elements are listed. A sticker with no matching element
                // gets -1 and sorts first. If the activity is gone, every key is null.
                stickers.sortBy { s -> a.ref.get()?.elements?.indexOfFirst { it.id == s?.id } }

            withActivity(a) {
                onStickersLoaded(it)

                // onStickersLoaded always runs, but stickers are attached only to a live activity.
                if (it.running && !it.isFinishing) {
                    it.stickerView.stickers.addAll(stickers)
                    it.stickerView.invalidate()

                    onStickerViewInvalidated(it)
                }
            }
        }

        fun containsElement(list: List<*>, it: ElementAction) = list.contains(it.type)

        fun assignFlag(ref: Ref.BooleanRef, element: Boolean) {
            ref.element = element
        }

        fun invalidateSticker(s: DrawableSticker, activity: StickerViewEditorActivity) {
            activity.onStickerChanged(s)
            activity.stickerView.invalidate()
        }

        fun Licenseable.hasSameLicense(s: Sticker) = (s as? DrawableSticker)?.media?.licenseId == licenseId

        fun setTypefaceAndNotify(s: TextSticker, activity: StickerViewEditorActivity, typeface: Typeface?) {
            s.typeface = typeface
            activity.onStickerChanged(s)
            activity.stickerView.invalidate()
        }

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
                val closerIfQuoted = openingQuote?.toString() ?: ""
                val closer = closingQuote?.toString() ?: ""
                // With a quote this matches from the opening quote to the closing quote, e.g.
                // "'[^']*'?". Without one it matches up to closingChar, e.g. "[^}]*".
                val closerRegex = closerIfQuoted + "[^" + (closingQuote ?: closingChar) + excludedChars + "]*" + closer + "?"
                val repeatedCloser = Regex(closer + closer + "+")

                // Matcher positions refer to the unedited text, so offset carries the total length
                // change of earlier replacements in sb. For example, a 10-char match at 10..20
                // replaced by 15 chars makes offset 5, so a later match at 30..40 is written at
                // 35..45.
                while (find()) {
                    val oldSvg = group()
                    val prefix = oldSvg.substringBefore(oldString, "")
                    val block = oldSvg.substring(prefix.length)

                    // The Nth match is paired with the Nth sticker tag and vector shape. getOrNull
                    // passes null once there are fewer tags or shapes than matches.
                    val bg = s.stickerTags?.getOrNull(iterator.element)
                    val es = element.vectorShapes?.getOrNull(iterator.element)

                    // Runs of two or more closers in the replacer's output collapse to one, so a
                    // quote the replacer adds next to an existing one is not doubled.
                    val newSvg = prefix + repeatedCloser.replace(replacer(bg, es, block, oldString, newString + "\$", ensureAlpha, openingChar, closingChar, closerIfQuoted, closer, closerRegex), closer)

                    sb.replace(start() + offset.element, end() + offset.element, newSvg)
                    offset.element += newSvg.length - oldSvg.length
                    ++iterator.element
                }
                null
            } catch (t: Throwable) {
                // Cancellation must propagate to the coroutine. Other failures are logged and
                // returned rather than thrown.
                if (t is CancellationException) throw t

                logThrowable(6, t)
                t
            }
    }

    val undoStack = Stack<StickerAction>()
    val elements = mutableListOf<EditorElement>()

    final override fun onStickerPositionChanged(oldPosition: Int, newPosition: Int, sticker: Sticker, isNewAction: Boolean, temporary: Boolean) {
        // A new action invalidates the redo history.
        if (isNewAction)
            clearRedo()

        // Temporary moves are not recorded. The same element serves as both states because only
        // its position changed.
        if (!temporary) {
            val element = sticker.toEditorElement()
            pushAction(StickerActionRecord(element, element, oldPosition, newPosition))
        }
    }

    fun <T: StickerViewEditorActivity> T.saveStickers(id: String, andDo: ((T, Boolean)->Unit)? = null) {
        // Runs on the IO dispatcher in lifecycleScope, so it is cancelled with the activity.
        launchOn(scope = lifecycleScope, dispatcher = ioDispatcher, block = saveStickersBlock(id, andDo))
    }
}
