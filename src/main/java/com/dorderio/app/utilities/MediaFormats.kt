package com.dorderio.app.utilities

/**
 * Video containers the app writes, by the extension of the source; the first is the default.
 */
object MediaFormats {
    val videoExtensions: Map<String, String> get() = SupportContact.outputExtensions
}
