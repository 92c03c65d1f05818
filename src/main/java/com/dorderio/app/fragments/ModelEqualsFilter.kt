/*
 * Predicate that matches scheduled posts equal to the given item.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ScheduledPost

class ModelEqualsFilter(private val item: ScheduledPost) : (ScheduledPost) -> Boolean {
    override fun invoke(p1: ScheduledPost) = p1 == item
}
