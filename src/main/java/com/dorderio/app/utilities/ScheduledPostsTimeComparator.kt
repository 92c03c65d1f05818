package com.dorderio.app.utilities

import com.dorderio.app.model.ScheduledPost

import java.util.Comparator

class ScheduledPostsTimeComparator : Comparator<ScheduledPost> {
    /**
     * Earlier time sorts first; compareValues puts a null time before any other.
     */
    override fun compare(a: ScheduledPost, b: ScheduledPost) =
        compareValues(a.time, b.time)
}
