/*
 * Wraps strings as a Kotlin Grouping keyed by the string itself, so eachCount tallies duplicates.
 */
package com.dorderio.app.activity.main

import kotlin.collections.Grouping

class StringGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
