package com.dorderio.app.utilities

import com.dorderio.app.model.ScheduledPost

import java.util.Comparator

class ScheduledPostsTimeComparator : Comparator<ScheduledPost> {
    /**
     * The earlier first time sorts first; compareValues puts a post without times before any other.
     */
    override fun compare(a: ScheduledPost, b: ScheduledPost) =
        compareValues(a.times.minOrNull(), b.times.minOrNull())
}
