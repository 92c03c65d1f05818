/*
 * Clickable text span whose colors follow the mutable pressed flag each time it is redrawn, and
 * which never underlines its text.
 */
package com.dorderio.app.widget

import android.text.TextPaint
import android.text.style.ClickableSpan

abstract class PressableSpan(
    val normalTextColor: Int,
    val pressedTextColor: Int,
    val pressedBackgroundColor: Int
) : ClickableSpan() {

    var pressed = false

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)

        ds.color = if (pressed) pressedTextColor else normalTextColor
        // A background color of 0 means no highlight while not pressed.
        ds.bgColor = if (pressed) pressedBackgroundColor else 0
        ds.isUnderlineText = false
    }
}
