package com.dorderio.core.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.Selection
import android.text.Spannable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.annotation.AttrRes
import androidx.appcompat.widget.AppCompatTextView
import com.dorderio.core.base.customAccentColor
import com.dorderio.core.util.CustomFont
import com.dorderio.core.util.applyFontStyle
import com.dorderio.core.util.isSameRgb
import com.dorderio.core.util.withAlpha
import com.dorderio.businesscards.R as R2

/**
 * A TextView which sets its text again on touch down while some of its text is selected.
 */
open class TextView : AppCompatTextView {

    /**
     * Subclasses return true to apply the default font before reading XML attributes, so an XML
     * fontFamily can still override it.
     */
    open val alwaysApplyDefaultFontFirst
        get() = false

    constructor(context: Context) : super(context) {
        applyCustomFont(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyCustomFont(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        applyCustomFont(context, attrs, defStyleAttr)
    }

    open fun applyDefaultFont() {
        CustomFont.applyFont(this)
    }

    @SuppressLint("PrivateResource", "CustomViewStyleable")
    fun applyCustomFont(
        ctx: Context,
        attrs: AttributeSet? = null,
        @AttrRes defStyleAttr: Int = android.R.attr.textViewStyle
    ) {
        // Without attributes, or in edit mode, the default font is always applied.
        if (attrs != null && !isInEditMode) {
            if (alwaysApplyDefaultFontFirst) // Always apply first, not only as a fall-back
                applyDefaultFont()

            val a = ctx.obtainStyledAttributes(attrs, R2.styleable.AppCompatTextView, defStyleAttr, 0)
            // The default font is only a fall-back when XML sets no fontFamily. It is skipped if
            // it was already applied first.
            if (!a.hasValue(R2.styleable.AppCompatTextView_fontFamily) && !alwaysApplyDefaultFontFirst)
                applyDefaultFont()
            // The TypedArray must be recycled after reading.
            a.recycle()
        } else {
            applyDefaultFont()
        }

        applyFontStyle(ctx)
    }

    /**
     * Sets the text again on a DOWN action (touch down event) while a selection exists.
     *
     * @param event The touch event to modify.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Setting the text again on touch down while a range is selected clears the stale
        // selection before the touch is handled.
        if (selectionStart != selectionEnd && event.actionMasked == MotionEvent.ACTION_DOWN) {
            val currentText = text
            text = null
            text = currentText
        }

        return super.dispatchTouchEvent(event)
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        // First ensure that we have a Spannable before trying to cast text
        if (selStart < 0 || selEnd < 0) {
            if (text is Spannable) {
                Selection.setSelection(text as Spannable, 0, 0)
                return
            }
        }

        // Now call the super method
        super.onSelectionChanged(selStart, selEnd)
    }

    override fun setTextColor(color: Int) {
        // In edit mode every text color change is ignored.
        if (isInEditMode) return

        // The accent swap keeps the caller's alpha byte, the same as in Switch.
        context?.customAccentColor?.let {
            if (it.isSameRgb(color))
                return super.setTextColor(it.withAlpha(color ushr 24))
        }

        super.setTextColor(color)
    }
}
