package com.dorderio.app.fragments

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.asToolbarActivity

/**
 * Whether previews must keep to the visible range: the list is horizontal, or its screen is not
 * shown and resumed (the opposite of the case in which auto play ignores the visible range).
 */
fun AnimatedPreview<*>.isHorizontalOrDetached(): Boolean {
    val orientation = (layoutManager as? LinearLayoutManager)?.orientation
        ?: (layoutManager as? StaggeredGridLayoutManager)?.orientation
    if (orientation == RecyclerView.HORIZONTAL) return true
    val active = (fragment as? ScreenFragment)?.let { it.isVisible && it.isResumed }
        ?: hostActivity?.asToolbarActivity()?.resumed
    return active != true
}
