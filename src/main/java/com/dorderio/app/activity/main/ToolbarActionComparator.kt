/*
 * Orders element actions by the declaration order of their type, so actions of the same type
 * compare as equal.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementAction

class ToolbarActionComparator : Comparator<ElementAction> {

    override fun compare(a: ElementAction, b: ElementAction): Int = compareValues(a.type.ordinal, b.type.ordinal)

}
