/*
 * Predicate true only for ScreenFragment instances, so null gives false.
 */
package com.dorderio.core.util

import com.dorderio.core.fragment.ScreenFragment

object ScreenFragmentFilter : ((Any?) -> Boolean) {
    fun isScreenFragment(it: Any?) = it is ScreenFragment

    override fun invoke(p1: Any?) = isScreenFragment(p1)
}
