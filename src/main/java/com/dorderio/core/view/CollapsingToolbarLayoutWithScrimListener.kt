/*
 * Extends CollapsingToolbarLayout so that a single registered callback is told each time the
 * scrims are set to shown or hidden.
 */
package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.appbar.CollapsingToolbarLayout

open class CollapsingToolbarLayoutWithScrimListener : CollapsingToolbarLayout {
    constructor(context: Context) : super(context)

    private var scrimListener: ((Boolean) -> Unit)? = null

    fun setScrimListener(listener: (Boolean) -> Unit) {
        scrimListener = listener
    }

    override fun setScrimsShown(shown: Boolean, animate: Boolean) {
        super.setScrimsShown(shown, animate)

        // The callback runs after super, on every call, and receives the requested value.
        scrimListener?.invoke(shown)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
