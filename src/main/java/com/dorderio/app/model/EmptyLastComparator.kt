/*
 * Sorts sections that have formats ahead of empty ones, because Boolean.compare ranks false below
 * true.
 */
package com.dorderio.app.model

import java.util.Comparator

class EmptyLastComparator : Comparator<FormatSection> {
    override fun compare(o1: FormatSection, o2: FormatSection): Int =
        java.lang.Boolean.compare(o1.getFormats().isEmpty(), o2.getFormats().isEmpty())
}
