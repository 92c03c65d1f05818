/*
 * Handles taps on PressableSpan text in a TextView. On touch down it marks the span under the
 * finger as pressed and selects its text. It drops the span if the finger moves off it. On release
 * or cancel it unpresses the span and passes the event to LinkMovementMethod.
 */
package com.dorderio.app.widget

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.widget.TextView

object SpanTouchMovement : LinkMovementMethod() {
    /**
     * Held in a singleton, so only one span is tracked across all TextViews using this movement.
     */
    private var selectedSpan: PressableSpan? = null

    override fun onTouchEvent(
        widget: TextView?,
        buffer: Spannable?,
        event: MotionEvent?
    ): Boolean {
        if (widget == null || buffer == null || event == null)
            // Null arguments consume the event without acting on it.
            return true

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                selectedSpan = spanAt(widget, buffer, event)

                selectedSpan?.let {
                    it.pressed = true
                    Selection.setSelection(buffer, buffer.getSpanStart(it), buffer.getSpanEnd(it))
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val span = spanAt(widget, buffer, event)

                // A pressed span is cleared only when the finger is now over a different span or
                // over none.
                if (selectedSpan.let { b -> b != null && span != b }) {
                    selectedSpan?.pressed = false
                    selectedSpan = null
                    Selection.removeSelection(buffer)
                }
            }
            else -> {
                selectedSpan?.let {
                    it.pressed = false
                    // The base class gets the event only while a span was pressed.
                    super.onTouchEvent(widget, buffer, event)
                    selectedSpan = null
                }

                Selection.removeSelection(buffer)
            }
        }

        return true
    }

    /**
     * Turns the touch point into a text offset by removing padding, adding scroll, then finding
     * the line and the horizontal offset. Returns the first PressableSpan covering that offset.
     */
    fun spanAt(widget: TextView, buffer: Spannable, event: MotionEvent): PressableSpan? {
        var x = event.x.toInt()
        var y = event.y.toInt()

        x -= widget.totalPaddingLeft
        y -= widget.totalPaddingTop

        x += widget.scrollX
        y += widget.scrollY

        val layout = widget.layout
        val line = layout.getLineForVertical(y)
        val off = layout.getOffsetForHorizontal(line, x.toFloat())

        return buffer.getSpans(off, off, PressableSpan::class.java).firstOrNull()
    }
}
