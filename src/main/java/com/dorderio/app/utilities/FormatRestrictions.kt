package com.dorderio.app.utilities

/**
 * Which formats users with a limited plan may open.
 */
object FormatRestrictions {

    /** Keys of the allowed formats, or null when the remote config does not restrict them. */
    fun allowedFormats(): Set<String>? = SupportContact.allowedLayouts()
}
