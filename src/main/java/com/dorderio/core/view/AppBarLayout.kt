/*
 * A Material AppBarLayout that stops passing selected state down to its children.
 */
package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet

open class AppBarLayout : com.google.android.material.appbar.AppBarLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * View.setSelected still updates this layout's own flag, and the empty body drops only the
     * propagation to children.
     */
    override fun dispatchSetSelected(selected: Boolean) {}
}
