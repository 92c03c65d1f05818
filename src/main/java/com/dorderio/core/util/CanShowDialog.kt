package com.dorderio.core.util

import com.dorderio.core.base.recycler.Recycler

/**
 * Whether a dialog may be shown for this list now: its screen is added, its state is not saved and
 * its activity is not finishing. A list without a screen asks its activity.
 */
fun Recycler<*>.canShowDialog(): Boolean {
    val fragment = fragment ?: return hostActivity?.let { !it.isFinishing && !it.isDestroyed } == true
    return fragment.isAdded && !fragment.isStateSaved && fragment.activity?.isFinishing == false
}
