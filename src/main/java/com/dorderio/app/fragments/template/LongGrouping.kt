package com.dorderio.app.fragments.template

import kotlin.collections.Grouping

/**
 * Groups Long values by their own value, so eachCount() gives how often each value occurs.
 */
class LongGrouping(private val source: Sequence<Long>) : Grouping<Long, Long> {
    /**
     * Returns a key for the given element.
     */
    override fun keyOf(element: Long) = element

    /**
     * Returns an iterator of elements to be grouped.
     */
    override fun sourceIterator() = source.iterator()
}
