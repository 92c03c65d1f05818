package com.dorderio.app.network.model

/**
 * Changed defaults to true, so callers passing only success report a change.
 */
@Deprecated("to be migrated to NetworkResponse", ReplaceWith("NetworkResponse"))
data class LegacySuccessChangedCallback(val success: Boolean, val changed: Boolean = true) {
    /** [success] under the name result checks use. */
    val isSuccess: Boolean get() = success

    /** [success] under the name section fetches read. */
    val successful: Boolean get() = success

    /** [changed] under the name section fetches read. */
    val updated: Boolean get() = changed
}
