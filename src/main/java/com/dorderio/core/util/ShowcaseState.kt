package com.dorderio.core.util

import java.util.Collections

/*
 * The state behind the showcases of ShowcaseHelpers.kt.
 */

/** What the user did with a showcase. */
enum class TapTargetAction { CLICK, LONG_CLICK, CANCEL, DISMISSED, OUTER_CIRCLE_CLICK }

/** The ids of the showcases on screen, so that one is never shown twice at once. */
object ShowcaseRegistry {
    val showcaseIds: MutableSet<Int?> = Collections.synchronizedSet(HashSet())
}

/** Whether showcases are shown at all. */
var shouldShowShowcase: Boolean = true
