package com.dorderio.app.fragments.create

import com.dorderio.app.model.LayoutFormat

/**
 * Tells whether a format fully matches [query]
 **/
internal class FullyMatchingQueryFilter(private val query: String) : (LayoutFormat) -> Boolean by {
  /**
   * Delegates the matching rule to Formats, so the filter stays in step with it.
   */
  Formats.fullyMatchesQuery(it, query)
}
