/*
 * Yields a view's direct children in index order, or nothing for a non-ViewGroup. The iterator
 * records the child count at creation, and hasNext and next throw ConcurrentModificationException
 * once the parent's count differs.
 */
package com.dorderio.core.util

import android.view.View
import android.view.ViewGroup
import java.util.ConcurrentModificationException
import java.util.NoSuchElementException

class ViewChildrenSequence(
    val view: View
) : Sequence<View> {
    override fun iterator(): Iterator<View> = if (view is ViewGroup) ChildViewIterator(view) else emptyList<View>().iterator()

    class ChildViewIterator(val parent: ViewGroup) : Iterator<View> {
        // Only count changes are caught, so replacing a child keeps the count and goes unnoticed.
        val childCount = parent.childCount
        var index = 0

        fun checkModification() {
            if (childCount != parent.childCount)
                throw ConcurrentModificationException()
        }

        override fun hasNext(): Boolean {
            checkModification()

            return index < childCount
        }

        override fun next(): View {
            return if (hasNext())
                parent.getChildAt(index++)
            else
                throw NoSuchElementException()
        }

    }
}
