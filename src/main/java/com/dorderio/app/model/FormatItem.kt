package com.dorderio.app.model

/**
 * An entry of the format lists that can be put in a stored order: sections and their formats.
 */
interface FormatItem {
    /** The key the entry is stored under in the order. */
    val key: String

    /** The entries nested under this one, sorted under this entry's key. */
    var children: List<FormatItem>
}
