/*
 * Reports whether a holder's fragment still has an active view and the holder still shows the
 * given position; a missing recycler or fragment gives false.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.util.hasActiveView

private fun isStillBound(holder: ElementPicker.ElementViewHolder, position: Int): Boolean {
    val recycler = holder.recycler ?: return false
    val fragment = recycler.fragment ?: return false

    return fragment.hasActiveView && position == holder.dataPosition
}
