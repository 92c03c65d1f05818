package com.dorderio.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

/**
 * A count badge (e.g. unread notifications on the toolbar bell): shows [badgeCount], "99+" above
 * 99, and hides itself at 0.
 */
class BadgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    var badgeCount: Int = 0
        set(value) {
            field = value.coerceAtLeast(0)
            text = if (field > MAX_SHOWN) "$MAX_SHOWN+" else field.toString()
            visibility = if (field > 0) View.VISIBLE else View.GONE
        }

    init {
        badgeCount = 0
    }

    companion object {
        const val MAX_SHOWN = 99
    }
}
