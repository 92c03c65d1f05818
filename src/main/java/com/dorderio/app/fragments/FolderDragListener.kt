/*
 * Highlights folder-like list items as drop targets while an item is dragged in a RecyclerView,
 * and posts a bus event when the item is dropped on one. handleDrag is the entry point: on start
 * it pulses each DropTarget holder once, on location, enter and exit it finds the child under the
 * pointer, checks isHit, scales up the new target and shrinks the previous one, and on drop posts
 * a command carrying the dragged local state and the target's parent. The implementer supplies
 * recycler and the mutable dropView, which keeps the highlighted view between events. While the
 * fragment is inactive, dragRecyclerView returns null, so most steps do nothing.
 */
package com.dorderio.app.fragments

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.os.Build
import android.view.DragEvent
import android.view.View
import android.view.ViewParent
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.BusEvent
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.logThrowable
import java.util.concurrent.CancellationException

interface FolderDragListener : View.OnDragListener {
    /**
     * Implemented by view holders that can take a drop; handleDrag finds one by casting the view
     * holder of the child under the pointer, and parent is the value posted as the new parent.
     */
    interface DropTarget {
        val parent: Any? get() = null

        /**
         * When false, a target whose parent is null refuses every drop.
         */
        val acceptsNoParent: Boolean get() = true

        /**
         * Scale of the highlight view while it is the current target and at the peak of the start
         * pulse; 1.2 enlarges it by 20%.
         */
        val dropScale: Float get() = 1.2f

        /**
         * When non-null, this view is selected and scaled instead of the whole item, and isHit
         * also requires the pointer to lie inside its bounds.
         */
        val highlightView: View? get() = null

        fun isHit(event: DragEvent, recyclerView: RecyclerView, itemView: View, dropView: View = highlightView ?: itemView): Boolean {
            // A hit needs dragged local state that differs from this target's parent, and needs a
            // non-null parent unless acceptsNoParent allows none.
            var hit = (event.localState != null && event.localState != parent && (parent != null || acceptsNoParent))

            // Without a highlight view the whole child is the target, and it was already found
            // under the pointer, so no bounds check is needed.
            if (hit && highlightView != null) {
                var left = 0
                var top = 0
                var ancestor: Any? = dropView
                var parent = dropView.parent

                // Sum up the offsets of the drop view and its ancestors until another list is reached
                while (ancestor != null && (ancestor == recyclerView || ancestor !is RecyclerView)) {
                    // Each step adds the view's position within its own parent, including
                    // recyclerView's own offset; e.g. a drop view at left 10 in an item at left 0
                    // in a list at left 40 gives left 50.
                    left += (ancestor as View).left
                    top += ancestor.top

                    // Moves one level up, keeping parent one level above ancestor.
                    val t = parent?.parent
                    ancestor = parent
                    parent = t
                }

                val bottom = top + dropView.height
                val right = left + dropView.width

                // Inclusive bounds check; with left 50 and width 100, x from 50 to 150 counts as
                // inside.
                hit = left <= event.x && event.x <= right && top <= event.y && event.y <= bottom
            }

            return hit
        }
    }

    companion object {
        /**
         * @return Error in case of failure.
         */
        fun startDrag(recycler: Recycler<*>, v: View, item: Any): Throwable? {
            try {
                val dragView = View.DragShadowBuilder(v)

                // startDragAndDrop exists from API 24; older versions use the deprecated startDrag
                // with the same arguments.
                if (Build.VERSION.SDK_INT < 24)
                    @Suppress("DEPRECATION")
                    v.startDrag(null, dragView, item, 0)
                else
                    v.startDragAndDrop(null, dragView, item, 0)

                // Runs only when starting the drag did not throw.
                recycler.cancelImageRequest(0)
            } catch (t: Throwable) {
                // Cancellation is rethrown so it still reaches the caller; other errors are logged
                // and returned.
                if (t is CancellationException)
                    throw t

                logThrowable(6, t)

                return t
            }

            return null
        }
    }

    val recycler: Recycler<*>?

    var dropView: View?

    override fun onDrag(v: View?, event: DragEvent?): Boolean = handleDrag(v, event)

    /**
     * Null while the recycler is missing or its fragment is inactive, which makes the drag methods
     * skip the list.
     */
    fun dragRecyclerView(): RecyclerView? {
        return recycler.takeIf { it?.isFragmentInactive == false }?.recyclerView
    }

    /**
     * Returns the list child under the drag position, or null when there is none or it is v
     * itself.
     */
    fun findDropViewUnder(v: View?, event: DragEvent): View? {
        dragRecyclerView()?.let { rv ->
            // Within a fragment, the list is offset by the item of the enclosing list that hosts it
            val holderView = (this as? Fragment)?.let {
                var view: ViewParent = rv
                var parent = rv.parent

                while (parent !is RecyclerView) {
                    view = parent
                    parent = parent.parent
                }

                view as View
            }

            // Subtracts the hosting item's left and top, so x 300 over a host at left 200 looks up
            // x 100; outside a fragment no offset applies.
            return rv.findChildViewUnder(event.x - (holderView?.left ?: 0), event.y - (holderView?.top ?: 0))?.let { item ->
                if (item != v) item else null
            }
        }

        return null
    }

    /**
     * Calls onEach with the highlight view, or else the child, of each visible child whose holder
     * is a DropTarget, skipping view; the result is just stopAtFirstTarget, used as the drag
     * result.
     */
    fun forEachDropView(view: View?, stopAtFirstTarget: Boolean = false, onEach: (View, DropTarget) -> Unit): Boolean {
        dragRecyclerView()?.let { rv ->
            repeat(rv.childCount) { i ->
                val item = rv.getChildAt(i)

                if (item != view) {
                    (dragRecyclerView()?.getChildViewHolder(item) as? FolderDragListener.DropTarget)?.let { provider ->
                        onEach(provider.highlightView ?: item, provider)
                    }
                }
            }
        }

        if (!stopAtFirstTarget)
            dropView = null

        return stopAtFirstTarget
    }

    /**
     * Unselects the current drop view, animates it back to scale 1 over 200 ms, clears it, and
     * returns stopEvent so callers can pass it on as the drag result.
     */
    fun deselectLastDropView(stopEvent: Boolean = false): Boolean {
        dropView?.let { dropView ->
            dropView.isSelected = false

            ObjectAnimator.ofPropertyValuesHolder(
                dropView,
                PropertyValuesHolder.ofFloat("scaleX", 1f),
                PropertyValuesHolder.ofFloat("scaleY", 1f)
            ).apply {
                duration = 200

                start()
            }
        }

        dropView = null

        return stopEvent
    }

    fun handleDrag(view: View?, event: DragEvent?): Boolean {
        if (event == null)
            return false

        when (event.action) {
            // Resets every target at once without animation and clears dropView; the result is
            // false.
            DragEvent.ACTION_DRAG_ENDED -> {
                return forEachDropView(view) { dropView, _ ->
                    dropView.scaleX = 1f
                    dropView.scaleY = 1f
                    dropView.isSelected = false
                }
            }
            DragEvent.ACTION_DRAG_LOCATION,
            DragEvent.ACTION_DRAG_ENTERED,
            DragEvent.ACTION_DRAG_EXITED -> {
                // With no child under the pointer the highlight is removed, and the result is true
                // only for ENTERED.
                val item = findDropViewUnder(view, event) ?: return deselectLastDropView(event.action == DragEvent.ACTION_DRAG_ENTERED)
                val rv = dragRecyclerView()
                val provider = rv?.getChildViewHolder(item) as? FolderDragListener.DropTarget
                val iv = provider?.highlightView ?: item

                // iv != item holds whenever the holder has its own highlight view, so such targets
                // are rechecked on every event, while a plain child that is already the drop view
                // is skipped.
                if (iv != dropView || iv != item) {
                    // EXITED always counts as a miss, so leaving the view clears the highlight.
                    val valid = event.action != DragEvent.ACTION_DRAG_EXITED && provider != null && provider.isHit(event, rv!!, item, iv)

                    if (valid) {
                        // Only a change of target restarts the scale-up; moving within the same
                        // target leaves it alone.
                        if (iv != dropView) {
                            deselectLastDropView()
                            iv.isSelected = true

                            ObjectAnimator.ofPropertyValuesHolder(
                                iv,
                                PropertyValuesHolder.ofFloat("scaleX", provider!!.dropScale),
                                PropertyValuesHolder.ofFloat("scaleY", provider.dropScale)
                            ).apply {
                                duration = 200

                                start()
                            }

                            dropView = iv
                        }
                    } else {
                        deselectLastDropView()
                    }
                }

                return event.action == DragEvent.ACTION_DRAG_ENTERED
            }
            DragEvent.ACTION_DROP -> {
                val item = findDropViewUnder(view, event)

                if (item != null) {
                    val rv = dragRecyclerView()
                    val provider = rv?.getChildViewHolder(item) as? FolderDragListener.DropTarget

                    // The default dropView argument picks the same highlight view that was checked
                    // during location events.
                    if (provider != null && rv != null && provider.isHit(event, rv, item)) {
                        BusEvent("cmdUpdateParentIdOfElement", obj = event.localState, obj2 = provider.parent).postDelayed()
                    }
                }
            }
            // Pulses each target to dropScale and back once, 200 ms each way through one reversed
            // repeat, then returns true so this view keeps receiving the drag's events.
            DragEvent.ACTION_DRAG_STARTED -> {
                forEachDropView(view, true) { dropView, provider ->
                    ObjectAnimator.ofPropertyValuesHolder(
                        dropView,
                        PropertyValuesHolder.ofFloat("scaleX", provider.dropScale),
                        PropertyValuesHolder.ofFloat("scaleY", provider.dropScale)
                    ).apply {
                        duration = 200
                        repeatCount = 1
                        repeatMode = ValueAnimator.REVERSE

                        start()
                    }
                }

                return true
            }
        }

        // DROP and any other action report false.
        return false
    }
}
