/*
 * A FixedVideoView that calls setFocusingEnabled(false) once at construction; @JvmOverloads
 * supplies the shorter constructors with null attrs and zero style defaults.
 */
package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet
import com.dorderio.core.util.setFocusingEnabled

class NonFocusingVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FixedVideoView(context, attrs, defStyleAttr, defStyleRes) {
    init {
        setFocusingEnabled(false)
    }
}
