package com.dorderio.app.utilities

/**
 * Tracks the state of a pending import.
 */
data class PendingImport(
    /**
     * Whether the import status has already been handled.
     */
    var hasHandledStatus: Boolean = false
)
