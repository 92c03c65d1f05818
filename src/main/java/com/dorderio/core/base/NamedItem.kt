/*
 * A named, indexed item whose title is derived from name through normalizedTitle on each read.
 */
package com.dorderio.core.base

import com.dorderio.core.util.normalizedTitle

interface NamedItem {
    val name: String
    val index: Int
    val title: String get() = normalizedTitle(name)
}
