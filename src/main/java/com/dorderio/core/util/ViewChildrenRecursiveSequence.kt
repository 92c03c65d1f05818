/*
 * Lazily walks the views below a view by keeping a stack of childrenRecursive() results. A
 * non-ViewGroup yields nothing. When the current iterator runs dry, the last pushed iterable is
 * popped.
 */
package com.dorderio.core.util

import android.view.View
import android.view.ViewGroup
import java.util.NoSuchElementException

class ViewChildrenRecursiveSequence(val view: View) : Sequence<View> {
    override fun iterator(): Iterator<View> = if (view is ViewGroup)
        RecursiveViewIterator(view)
    else
        emptyList<View>().iterator()

    class RecursiveViewIterator(view: View) : Iterator<View> {
        val stack = arrayListOf(view.childrenRecursive())
        var iterator = stack.popLast().iterator()

        override fun hasNext(): Boolean {
            if (!iterator.hasNext() && stack.isNotEmpty())
                iterator = stack.popLast().iterator()

            return iterator.hasNext()
        }

        override fun next(): View {
            if (!hasNext())
                throw NoSuchElementException()
            val v = iterator.next()
            // The current level finishes before any pushed one, and the last pushed is read first.
            // So root children A and B, each with one child, yield A, B, B's child, then A's
            // child.
            if (v is ViewGroup && v.childCount > 0)
                stack.add(v.childrenRecursive())
            return v
        }

        inline fun <T> MutableList<T>.popLast(): T {
            if (isEmpty())
                throw NoSuchElementException()
            return removeAt(size - 1)
        }
    }
}
