/*
 * An auto-complete text field that applies the custom font on creation and opts out of autofill on
 * Android O and later. Inside a TextInputLayout, it passes each background through roundCutOut
 * before setting it.
 */
package com.dorderio.core.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import com.dorderio.core.util.CustomFont
import com.dorderio.core.util.findTextInputLayout
import com.google.android.material.textfield.roundCutOut

open class AutoCompleteEditText : AppCompatAutoCompleteTextView {
    constructor(context: Context) : super(context) { initialize() }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { initialize() }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) { initialize() }

    fun initialize() {
        CustomFont.applyFont(this)
    }

    /**
     * AUTOFILL_TYPE_NONE exists from API 26, so older versions keep the default type.
     */
    override fun getAutofillType() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        AUTOFILL_TYPE_NONE
    else
        super.getAutofillType()

    /**
     * Without an enclosing TextInputLayout, or when roundCutOut yields null, the background is set
     * unchanged.
     */
    override fun setBackground(background: Drawable?) = super.setBackground(
        findTextInputLayout()?.let {
            it.roundCutOut(background)
        } ?: background
    )
}
