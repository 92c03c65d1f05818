/*
 * Orders font families by family name, case-sensitively, with any null names first.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.FontFamily

class BrandKitItemComparator : Comparator<FontFamily> {

    override fun compare(o1: FontFamily, o2: FontFamily): Int {
        return compareValues(o1.familyName, o2.familyName)
    }
}
