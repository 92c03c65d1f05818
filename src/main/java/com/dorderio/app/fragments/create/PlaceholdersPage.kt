package com.dorderio.app.fragments.create

/**
 * A page of a [PlaceholdersHost]. Before leaving it the host validates it, keeps the user on it
 * while a placeholder is invalid and warns once about placeholders left empty.
 */
interface PlaceholdersPage {
    /** Checks every placeholder of the page and marks the invalid ones. */
    fun validate()

    fun hasInvalidPlaceholders(): Boolean

    fun hasUnfilledPlaceholders(): Boolean
}
