package com.dorderio.app.fragments.create

import com.dorderio.app.model.TemplatePlaceholder

/** Provides a [title] and the [TemplatePlaceholder]s of a page. */
interface PlaceholderSource {
    val title: String

    /**
     * Returns null when the page has no placeholder data.
     */
    fun getPlaceholders(page: Int): List<TemplatePlaceholder>?
}
