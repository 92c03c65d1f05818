package com.dorderio.app.fragments.create

/**
 * Rows of the template search's suggestion list. The search view lists them by [NamedItem.toString]
 * and hands that text back when one is picked.
 */
object Suggestions {
    /**
     * One suggestion: [id] tells the row apart when it is picked (a search-all or "more" row, a
     * category or a format), [title] is the text shown, optionally in [color].
     */
    data class NamedItem(
        val id: String,
        val title: String,
        val color: Int? = null,
        val selected: Boolean = false
    ) {
        override fun toString(): String = title
    }
}
