package com.dorderio.app.viewmodel.qrcode

/**
 * The dialog the QR screen shows over its fields; the view state holds at most one.
 */
enum class QrViewModal {
    CodeColorPicker,
    BackgroundColorPicker
}
