/*
 * Orders scheduled posts by the first entry of their times, in ascending order, using
 * compareValues.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.ScheduledPost

import java.util.Comparator

class PurchaseDateComparator : Comparator<ScheduledPost> {
    override fun compare(o1: ScheduledPost, o2: ScheduledPost) =
        compareValues(o1.times.first(), o2.times.first())
}
