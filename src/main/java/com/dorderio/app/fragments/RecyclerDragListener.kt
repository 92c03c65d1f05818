/*
 * Combines ScrollOnDragListener with FolderDragListener for one list: each drag event is first
 * handled for drop targets, then passed to screen fragments that are FolderDragListeners, and
 * finally to ScrollOnDragListener, whose result is returned.
 */
package com.dorderio.app.fragments

import android.view.DragEvent
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.findScreenFragment

class RecyclerDragListener(recycler: Recycler<*>) : ScrollOnDragListener(recycler), FolderDragListener {
    override var dropView: View? = null

    override val recycler: Recycler<*>? get() = recyclerRef.get()

    override fun onDrag(v: View?, event: DragEvent?): Boolean {
        handleDrag(v, event)

        // Searches the fragment's child fragments, or the host activity's fragments when the
        // recycler has no fragment.
        val fm = recycler?.fragment?.childFragmentManager
            ?: (recycler?.hostActivity as? FragmentActivity)?.supportFragmentManager

        // Forward the drag to every screen fragment that handles folder drops
        fm?.findScreenFragment {
            if (it is FolderDragListener) {
                it.onDrag(v, event)
                true
            } else {
                false
            }
        }

        return super<ScrollOnDragListener>.onDrag(v, event)
    }
}
