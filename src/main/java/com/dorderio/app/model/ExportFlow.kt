package com.dorderio.app.model

import com.dorderio.app.utilities.Analytics
import java.util.Locale

/**
 * What an export is for. A flow remembers the screen it was started from ([origin]) and the text
 * to send along when sharing ([text]) until the next export sets them.
 */
enum class ExportFlow {
    SHARE,
    DOWNLOAD,
    PRINT,
    CONVERT,
    SCHEDULE;

    /** Text that goes with the exported file, e.g. the message of a share. */
    var text: String? = null

    /** The screen the export was started from, e.g. "editor". */
    val origin: String?
        get() = startedFrom

    private var startedFrom: String? = null

    fun setOrigin(origin: String) {
        startedFrom = origin
    }

    fun markOrigin(origin: String) = setOrigin(origin)

    /** Records that the user chose this flow on the screen [origin]. */
    fun trackSelection(origin: String) {
        setOrigin(origin)
        Analytics.logEvent("Export flow selected", mapOf("flow" to name.lowercase(Locale.ROOT), "origin" to origin))
    }
}
