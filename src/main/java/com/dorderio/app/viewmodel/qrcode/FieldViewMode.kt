package com.dorderio.app.viewmodel.qrcode

/**
 * How a field is shown; every field starts in its initial form.
 */
enum class FieldViewMode {
    Initial
}
