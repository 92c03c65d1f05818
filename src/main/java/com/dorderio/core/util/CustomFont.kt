/*
 * Keeps a set of font resource ids and applies the matching typefaces to text views, dialogs,
 * buttons and preference rows. setFonts must run first: it stores the ids and also replaces
 * Typeface's static SERIF, DEFAULT, SANS_SERIF and DEFAULT_BOLD fields through reflection. Every
 * styling call ends in applyTypeface, which treats id 0 as unset and returns false. Fonts come
 * through loadTypeface, which loads them with ResourcesCompat and keeps up to ten in an LRU cache
 * keyed by id. Callers use the false result to fall back to a bold version of the view's current
 * typeface.
 */
package com.dorderio.core.util

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.util.Log
import android.util.LruCache
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.dorderio.core.base.accentColorOfView
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.textColorPrimary
import java.util.concurrent.CancellationException

object CustomFont {
    /**
     * Each id is a font resource id for one role; 0 means no font is configured, and applyTypeface
     * then leaves the view unchanged.
     */
    var regularFontId = 0
        private set
    var italicFontId = 0
        private set
    var boldFontId = 0
        private set
    var boldItalicFontId = 0
        private set
    var buttonFontId = 0
        private set
    var titleFontId = 0
        private set
    var preferenceTitleFontId = 0
        private set
    var preferenceSummaryFontId = 0
        private set
    var preferenceSummaryCustomFontId = 0
        private set

    fun setFonts(
        context: Context,
        regular: Int = 0,
        italic: Int = 0,
        bold: Int = 0,
        boldItalic: Int = 0,
        buttonRegular: Int = 0,
        title: Int = 0,
        preferenceTitle: Int = 0,
        preferenceSummary: Int = 0,
        preferenceSummaryCustom: Int = 0
    ) {
        regularFontId = regular
        italicFontId = italic
        boldFontId = bold
        boldItalicFontId = boldItalic
        buttonFontId = buttonRegular
        titleFontId = title
        preferenceTitleFontId = preferenceTitle
        preferenceSummaryFontId = preferenceSummary
        preferenceSummaryCustomFontId = preferenceSummaryCustom

        // The regular font replaces the serif and default system typefaces, and the bold font
        // replaces sans-serif and default-bold; a 0 id loads nothing, so that field keeps its
        // system value.
        setSystemTypeface("SERIF", regular, context)
        setSystemTypeface("DEFAULT", regular, context)

        setSystemTypeface("SANS_SERIF", bold, context)
        setSystemTypeface("DEFAULT_BOLD", bold, context)
    }

    
    fun applyFont(tv: TextView?) {
        tv ?: return

        // The style of the current typeface picks the role: bold and italic, bold, italic,
        // otherwise regular, and a view with no typeface gets regular; for example, a bold-only
        // view gets boldFontId.
        val typeface = tv.typeface
        
        applyTypeface(
            tv,
            when {
                typeface == null -> regularFontId
                typeface.isBold && typeface.isItalic -> boldItalicFontId
                typeface.isBold -> boldFontId
                typeface.isItalic -> italicFontId
                else -> regularFontId
            }
        )
    }

    fun applyFallbackFont(tv: TextView?) {
        tv ?: return

        val typeface = tv.typeface

        // Uses the same style mapping as applyFont, except that plain or typeface-less text uses
        // the button font; if the chosen id is 0 or fails to load, the existing typeface is set
        // again in bold.
        if (
            !applyTypeface(
                tv,
                when {
                    typeface == null -> buttonFontId
                    typeface.isBold && typeface.isItalic -> boldItalicFontId
                    typeface.isBold -> boldFontId
                    typeface.isItalic -> italicFontId
                    else -> buttonFontId
                }
            )
        )
            tv.setTypeface(typeface, Typeface.BOLD) // Fallback
    }

    fun styleAlertDialog(d: AlertDialog?): AlertDialog? {
        if (d != null) {
            // The title changes only when a title font is set; the message follows applyFont's
            // style mapping, and styleButton accepts a null button, so missing buttons are
            // skipped.
            if (titleFontId != 0)
                (d.findViewById<View?>(android.R.id.title) as? TextView)?.let { applyTypeface(it, titleFontId) }

            applyFont(d.findViewById<View?>(android.R.id.message) as? TextView)
            styleButton(d.getButton(DialogInterface.BUTTON_POSITIVE))
            styleButton(d.getButton(DialogInterface.BUTTON_NEUTRAL))
            styleButton(d.getButton(DialogInterface.BUTTON_NEGATIVE))
        }

        return d
    }

    /**
     * Follows the same steps as styleAlertDialog, but finds the AppCompat title under
     * androidx.appcompat's alertTitle id.
     */
    fun styleAppCompatDialog(d: androidx.appcompat.app.AlertDialog?): androidx.appcompat.app.AlertDialog? {
        if (d != null) {
            if (titleFontId != 0)
                (d.findViewById<View?>(androidx.appcompat.R.id.alertTitle) as? TextView)?.let { applyTypeface(it, titleFontId) }

            applyFont(d.findViewById<View?>(android.R.id.message) as? TextView)
            styleButton(d.getButton(DialogInterface.BUTTON_POSITIVE))
            styleButton(d.getButton(DialogInterface.BUTTON_NEUTRAL))
            styleButton(d.getButton(DialogInterface.BUTTON_NEGATIVE))
        }

        return d
    }

    fun styleButton(b: Button?) {
        b?.run {
            // The button text takes the view's accent color; with no usable button font, the
            // current typeface is bolded instead.
            val n = accentColorOfView()

            setTextColor(n)
            if (!applyTypeface(this, buttonFontId))
                setTypeface(typeface, Typeface.BOLD)
        }
    }

    fun stylePreference(v: View?, tintElement: Boolean) {
        v ?: return

        val tvTitle = v.findViewById<TextView>(android.R.id.title)
        val tvSummary = v.findViewById<TextView>(android.R.id.summary)

        // Title font order: the preference title font, which also sets the primary text color,
        // then the button font, otherwise unchanged.
        if (preferenceTitleFontId != 0) {
            tvTitle.setTextColor(
                v.context.textColorPrimary()
            )

            applyTypeface(tvTitle, preferenceTitleFontId)
        } else if (buttonFontId != 0) {
            applyTypeface(tvTitle, buttonFontId)
        }

        tvTitle.setSingleLine(false)

        // Summary font order: the custom summary font with accent tint, used only when tintElement
        // is true, then the plain summary font, then the regular font.
        if (tintElement && preferenceSummaryCustomFontId != 0) {
            with (tvSummary) {
                text = textOf(tvSummary).normalizedText
                setTextColor(v.accentColorOfView())

                applyTypeface(tvSummary, preferenceSummaryCustomFontId)
            }
        } else if (preferenceSummaryFontId != 0) {
            applyTypeface(tvSummary, preferenceSummaryFontId)
        } else if (regularFontId != 0) {
            applyTypeface(tvSummary, regularFontId)
        }

        if (preferenceSummaryFontId != 0 || preferenceSummaryCustomFontId != 0) {
            // Adds some spacing between the title and the summary when a summary font is set
            tvSummary.setTopPadding(tvSummary.paddingTop + 4.dpToPixelsInt)
        }
    }

    /**
     * Holds at most 10 loaded fonts keyed by resource id and evicts the least recently used first;
     * null results are never stored, so a failed load is tried again on the next call.
     */
    val typefaceCache = LruCache<Int, Typeface?>(10)

    fun loadTypeface(fontId: Int, context: Context?): Typeface? {
        // A cache hit is returned even without a context; on a miss, a null context or id 0 gives
        // null.
        var typeface: Typeface? = typefaceCache[fontId]

        if (typeface == null) {
            if (context != null && fontId != 0) {
                try {
                    typeface = ResourcesCompat.getFont(context, fontId)
                    if (typeface != null)
                        typefaceCache.put(fontId, typeface)
                } catch (e: Throwable) {
                    // Cancellation is rethrown as is instead of being wrapped with the font id.
                    if (e is CancellationException)
                        throw e

                    error(Exception("Could not load font $fontId", e))
                }
            }
        }

        return typeface
    }

    fun setSystemTypeface(typefaceField: String, fontId: Int, context: Context?) {
        try {
            // Looks up Typeface's declared static field by name, for example "DEFAULT_BOLD"; any
            // reflection failure is logged at ERROR level and the call returns.
            val f = Typeface::class.java.getDeclaredField(typefaceField)
            f.isAccessible = true
            // A null target sets the static field; a null typeface from loadTypeface leaves the
            // field untouched.
            f.set(null, loadTypeface(fontId, context) ?: return)
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e

            logThrowable(Log.ERROR, e)
        }
    }

    fun applyTypeface(tv: TextView, fontId: Int, context: Context = tv.context): Boolean {
        // Returns true only when a non-zero id loaded to a typeface that was set on tv; callers
        // bold the current typeface on false.
        if (fontId == 0)
            return false

        tv.typeface = loadTypeface(fontId, context) ?: return false

        return true
    }
}
