// Stand-in for the azeesoft colour picker's scroll view (com.azeesoft.lib.colorpicker, not served here): a ScrollView that stops scrolling while a picker is being dragged.
package com.azeesoft.lib.colorpicker

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

open class ColorPickerCompatScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ScrollView(context, attrs, defStyleAttr) {

    private var scrollDisabled = false

    fun setScrollDisabled(disabled: Boolean) {
        scrollDisabled = disabled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = !scrollDisabled && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean = !scrollDisabled && super.onTouchEvent(ev)
}
