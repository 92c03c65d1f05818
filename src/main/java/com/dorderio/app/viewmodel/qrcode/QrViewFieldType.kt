package com.dorderio.app.viewmodel.qrcode

/**
 * How a QR editor field is shown and edited; the ordinal is the list's view type.
 */
enum class QrViewFieldType {
    FRAME_PREVIEW,
    SECTION_HEADER,
    TEXT_FIELD,
    TEXT_FIELD_URL,
    TEXT_FIELD_SOCIAL_URL,
    IMAGE,
    COLOR_PICKER,
    ADJUSTER_SECTION
}
