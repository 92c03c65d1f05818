package com.dorderio.app.utilities

import android.text.method.DateTimeKeyListener
import android.widget.TextView

/**
 * Key listeners for date and time fields that follow the field's or the device's locale.
 */
object LocalizedDateTimeKeyListener {
    fun create(textView: TextView): DateTimeKeyListener = DateTimeMillisecondsKeyListener.forTextView(textView)
}
