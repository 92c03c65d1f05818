/*
 * Orders font families by familyName through compareValues, ascending.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.FontFamily as FontFamily2

private class ItemComparator : Comparator<FontFamily2> {

    override fun compare(o1: FontFamily2, o2: FontFamily2): Int = compareValues(o1.familyName, o2.familyName)
}
