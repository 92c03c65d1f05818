/*
 * Styles the inner text field of an AppCompat search view once, from each constructor.
 * styleSearchText finds the inner field, clears its container's background and gives the field a
 * tinted state background or the stock AppCompat one. It then applies the custom font and text
 * colours and makes suggestions start after one character. Any error except cancellation is logged
 * and returned instead of thrown, and null means styling finished.
 */
package com.dorderio.core.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.R
import com.dorderio.core.base.customColorOnPrimary
import com.dorderio.core.base.getDrawableRes
import com.dorderio.core.base.iconColorInactive
import com.dorderio.core.util.CustomFont
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.tintDrawable
import com.dorderio.core.util.tintTextViewColors
import com.dorderio.core.util.withAlpha
import com.dorderio.businesscards.R as R2
import java.util.concurrent.CancellationException

open class SearchView : androidx.appcompat.widget.SearchView {

    constructor(context: Context) : super(context) {
        styleSearchText(context)
    }

    /**
     * Inner text field found by styleSearchText; it stays null until a SearchAutoComplete is found
     * under the search_src_text id.
     */
    var autoComplete: SearchAutoComplete? = null
        private set

    /**
     * Styles the search text field. Returns the logged error, if any.
     */
    @SuppressLint("PrivateResource", "RestrictedApi")
    fun styleSearchText(ctx: Context): Throwable? = try {
        findViewById<View>(R2.id.search_src_text)?.let { actv ->
            if (actv is SearchAutoComplete) {
                autoComplete = actv

                val parent = autoComplete!!.parent
                (parent as View).setBackgroundResource(0)

                var colored = false

                // In the layout editor no custom colour is looked up, so the stock background
                // below is used.
                val primaryColor = if (actv.isInEditMode) null else customColorOnPrimary(ctx)

                if (primaryColor != null) {
                    colored = true

                    // A StateListDrawable uses the first entry whose states all match, so the
                    // focused and activated entries must come before the plain enabled one.
                    StateListDrawable().apply {
                        addState(
                            intArrayOf(android.R.attr.state_enabled, android.R.attr.state_focused),
                            ctx.getDrawableRes(R2.drawable.abc_textfield_search_activated_mtrl_alpha).tintDrawable(primaryColor)
                        )
                        addState(
                            intArrayOf(android.R.attr.state_enabled, android.R.attr.state_activated),
                            ctx.getDrawableRes(R2.drawable.abc_textfield_search_activated_mtrl_alpha).tintDrawable(primaryColor)
                        )
                        addState(
                            intArrayOf(android.R.attr.state_enabled),
                            ctx.getDrawableRes(R2.drawable.abc_textfield_search_default_mtrl_alpha).tintDrawable(ctx.iconColorInactive)
                        )
                        // An empty state set matches any state, so this last entry covers the
                        // disabled field.
                        addState(
                            intArrayOf(),
                            ctx.getDrawableRes(R2.drawable.abc_textfield_search_default_mtrl_alpha).tintDrawable(ctx.iconColorInactive.withAlpha(31))
                        )
                    }.also {
                        autoComplete?.background = it
                    }
                }

                // Used when no custom colour on primary is available or edit mode skipped the
                // lookup.
                if (!colored)
                    autoComplete?.setBackgroundResource(R.drawable.abc_textfield_search_material)

                CustomFont.applyFont(autoComplete!!)

                actv.tintTextViewColors(ctx, forEdit = true)

                // Suggestions are requested from the first typed character on.
                actv.threshold = 1
            }
        }
        null
    } catch (e: Throwable) {
        // Cancellation is passed on so that coroutine cancellation still propagates, while other
        // errors are only logged.
        if (e is CancellationException) throw e
        logThrowable(6, e)
        e
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        styleSearchText(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        styleSearchText(context)
    }
}
