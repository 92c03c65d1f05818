package com.dorderio.app.fragments.editor

import com.dorderio.app.utilities.defaultColors as standardColors

/**
 * Which colours a colour page lists: recently used ones, the standard palette, the colours of the
 * design or extracted from its images, the custom colour picker, or the user's or workspace's
 * brand kit colours. Passed between screens by ordinal.
 */
enum class ColorsType {
    RECENT,
    DEFAULT,
    DESIGN,
    EXTRACTED,
    CUSTOM,
    USER_ASSETS,
    COMPANY_ASSETS;

    companion object {
        /** The standard palette shown on the DEFAULT page. */
        fun defaultColors(): List<Int> = standardColors()
    }
}
