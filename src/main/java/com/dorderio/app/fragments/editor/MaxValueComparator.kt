package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Licenseable

/**
 * Equal largest sides compare as 0, so a 40x100 and a 100x40 version are tied.
 */
class MaxValueComparator : Comparator<Licenseable.Version> {
  // Orders versions by the larger of their two dimensions
  override fun compare(o1: Licenseable.Version, o2: Licenseable.Version): Int =
    compareValues(maxOf(o1.width, o1.height), maxOf(o2.width, o2.height))
}
