package com.dorderio.app.fragments.create

import com.dorderio.app.model.TemplatePlaceholder

/**
 * The screen that walks the user through the placeholder pages of a template or collection:
 * it holds the placeholders of each page and the workspace they are filled for.
 */
interface PlaceholdersHost {
    /** Workspace whose assets fill the placeholders. */
    val workspaceId: String

    /** The placeholders of [page], or null when the page has none. */
    fun getPlaceholders(page: Int): List<TemplatePlaceholder>?

    /** Shows the current page again after its placeholders changed. */
    fun refreshCurrentSection()

    /** Called when another page became the current one. */
    fun onSectionChanged()

    /** Whether no request is running, so the user may act on the page. */
    fun isIdle(): Boolean
}
