/*
 * Sorts scheduled posts by the first element of their times list; an empty list makes first()
 * throw.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ScheduledPost
import java.util.Comparator
import kotlin.collections.first

class FirstDateComparator : Comparator<ScheduledPost> {
    override fun compare(o1: ScheduledPost, o2: ScheduledPost) =
        compareValues(o1.times.first(), o2.times.first())
}
