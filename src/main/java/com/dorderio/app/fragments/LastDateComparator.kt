/*
 * Sorts scheduled posts by the last element of their times list; an empty list makes last() throw.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ScheduledPost
import java.util.Comparator
import kotlin.collections.last

class LastDateComparator : Comparator<ScheduledPost> {
    override fun compare(o1: ScheduledPost, o2: ScheduledPost) =
        compareValues(o1.times.last(), o2.times.last())
}
