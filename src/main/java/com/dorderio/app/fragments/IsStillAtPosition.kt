package com.dorderio.app.fragments

import com.dorderio.core.util.hasActiveView

/**
 * @return whether the fragment of [holder]'s recycler has an active view and [holder] is still at [position]
 */
internal suspend fun isStillAtPosition(holder: Schedule.ViewHolder, position: Int): Boolean {
    val recycler = holder.recycler

    // A null recycler or fragment counts as inactive, so the result is false before any position
    // check.
    if (recycler?.fragment?.hasActiveView != true)
        return false

    return holder.dataPosition == position
}
