/*
 * A checked text view that applies the app's font style from its context in every constructor.
 */
package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckedTextView
import com.dorderio.core.util.applyFontStyle

open class CheckedTextView : AppCompatCheckedTextView {
    constructor(context: Context) : super(context) { applyFontStyle(context) }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { applyFontStyle(context) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) { applyFontStyle(context) }
}
