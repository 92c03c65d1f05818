package com.dorderio.app.viewmodel.qrcode

/**
 * Where a field's server-side check stands: not checked, being checked, or failed with a message.
 */
enum class Validation {
    NONE,
    PROGRESS,
    ERROR
}
